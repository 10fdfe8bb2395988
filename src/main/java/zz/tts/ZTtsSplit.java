/*
 * Declares splitting text into an object array, plus a release call.
 */
package zz.tts;

public interface ZTtsSplit {

    public Object[] zSplit(String text);

    public void zRelease();
}
