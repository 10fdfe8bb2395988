/*
 * Contract for an advertisement component: start and close it, query ZAdvT titles, and register
 * ZAdvEvent listeners called through zOnAdvPlay.
 */
package com.caldara.zpackage.advertisement.v2;

public interface ZAdv {
	void zClose();
	
	void zStart();
	
	ZAdvT zGetTitle();
	ZAdvT zGetTitleAndPlaying(final String person);
	
	void zRegister(final ZAdvEvent zevent);
	
	void zUnRegister(final ZAdvEvent zevent);
	
	public interface ZAdvEvent
	{
		String zGetRemark();
		boolean zOnAdvPlay( final ZAdvT ai );
	};
}
