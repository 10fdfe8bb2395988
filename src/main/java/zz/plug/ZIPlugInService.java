/*
 * Marker extension of ZIPlug that declares no methods of its own.
 */
package zz.plug;

public interface ZIPlugInService extends ZIPlug {

}
