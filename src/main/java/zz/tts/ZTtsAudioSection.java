/*
 * Turns speech text with embedded audio tags into an ordered mix of plain strings and audio
 * sections. zSplit finds each '<'...'>' span. zCreateByString normalizes the span and tries the
 * package-raw parser before the URI parser, and each section's toString writes the same tag form
 * back. A caller gets playable data from zGetSource and passes that same object to zSourceRelease,
 * which closes descriptors for raw resources and does nothing for URIs.
 */
package zz.tts;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.dravono.ZLog;

import java.io.IOException;
import java.util.ArrayList;

public abstract class ZTtsAudioSection {
    static final String MARK_STRING = "ttsaudio";

    /**
     * Section backed by a Uri; the source is the Uri itself, so release has nothing to free.
     */
    static class ZUri extends ZTtsAudioSection {
        static final String MARK_URI = "uri";

        final Uri mUri;

        ZUri(Uri uri) {
            mUri = uri;
        }

        @Override
        public String toString() {
            return "<" + MARK_STRING + " " + MARK_URI + "=\"" + mUri + "\"/>";
        }

        /**
         * Expects the text left after the tag name and '/>' are cut, e.g. uri="a b". The value
         * runs from the opening quote to the next quote, and anything after it is ignored. A
         * missing prefix, closing quote or value gives null.
         */
        private static ZUri zCreateByString(String str) {
            ZUri r = null;


            final String mark_of_uri = MARK_URI + "=\"";
            if (str.startsWith(mark_of_uri)) {
                int pos = str.indexOf("\"", mark_of_uri.length() + 1);
                if (pos >= 0) {
                    String uriString = str.substring(mark_of_uri.length(), pos);
                    if (uriString != null && uriString.length() > 0) {
                        Uri uri = Uri.parse(uriString);
                        if (null != uri) {
                            r = new ZUri(uri);
                        }
                    }

                }
            }

            return r;
        }

        @Override
        public Uri zGetSource(Context app) {
            return mUri;
        }

        @Override
        public void zSourceRelease(Object s) {

        }
    }

    /**
     * Section naming a raw resource id inside another installed package.
     */
    static class ZPackageRaw extends ZTtsAudioSection {
        static final String MARK_PACKAGE = "package";
        static final String MARK_ID = "raw_id";

        private final String mPackage;
        private final int mRawId;

        private ZPackageRaw(String pack, int id) {
            mPackage = pack;
            mRawId = id;
        }

        @Override
        public String toString() {
            return "<" + MARK_STRING + " " + MARK_PACKAGE + "=\"" + mPackage + "\" " + MARK_ID + "=\"" + mRawId + "\"/>";
        }

        /**
         * Needs package="..." immediately followed by raw_id="...". For package="com.ex"raw_id="5"
         * the closing quote is at index 15, pack is com.ex, the rest is raw_id="5" and the id is
         * 5. Quoted spaces survive preprocessing, so both values are trimmed. A non-numeric id is
         * caught and gives null.
         */
        private static ZPackageRaw zCreateByString(String str) {
            ZPackageRaw r = null;

            final String mark_of_package = MARK_PACKAGE + "=\"";
            if (str.startsWith(mark_of_package)) {
                int pos = str.indexOf("\"", mark_of_package.length() + 1);
                if (pos >= 0) {
                    String pack = str.substring(mark_of_package.length(), pos);
                    if (pack != null && pack.length() > 0) {
                        pack = pack.trim();

                        str = str.substring(pos + 1);

                        final String mark_of_id = MARK_ID + "=\"";
                        if (str.startsWith(mark_of_id)) {
                            pos = str.indexOf("\"", mark_of_id.length() + 1);
                            if (pos >= 0) {
                                String raw = str.substring(mark_of_id.length(), pos);
                                if (raw != null && raw.length() > 0) {
                                    raw = raw.trim();

                                    try {
                                        r = new ZPackageRaw(pack, Integer.parseInt(raw));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return r;
        }

        /**
         * Opens the resource through a context created for the other package. A null app or any
         * failure, such as an unknown package or id, gives null.
         */
        @Override
        public AssetFileDescriptor zGetSource(Context app) {
            AssetFileDescriptor afd = null;

            if (null != app) {
                try {
                    Context targetContext = app.createPackageContext(mPackage, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                    afd = targetContext.getResources().openRawResourceFd(mRawId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return afd;
        }

        /**
         * Closes only AssetFileDescriptor arguments; null or any other object is ignored.
         */
        @Override
        public void zSourceRelease(Object s) {
            if (null != s && s instanceof AssetFileDescriptor) {
                try {
                    ((AssetFileDescriptor) s).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public abstract Object zGetSource(Context app);

    public abstract void zSourceRelease(Object s);

    public abstract String toString();


    //工厂接口

    /**
     * @param packageName TTS音频文件所在包名
     * @param rawId       TTS音频文件的raw编号
     */
    public static ZTtsAudioSection zCreateByResRaw(String packageName, int rawId) {
        // Only the package name is checked; a bad rawId surfaces later as a null source.
        if (null != packageName) {
            return new ZPackageRaw(packageName, rawId);
        }

        return null;
    }

    public static ZTtsAudioSection zCreatByUri(Uri uri) {
        if (null != uri) {
            return new ZUri(uri);
        }

        return null;
    }

    /**
     * Returns null for anything that is not a well-formed audio tag.
     */
    private static ZTtsAudioSection zCreateByString(String section) {
        ZTtsAudioSection tas = null;
        final String original = section;

        //原始数据预处理
        StringBuilder sb = new StringBuilder();
        // Whitespace outside quotes is dropped and kept inside them, so <ttsaudio  uri = "a b"/>
        // becomes <ttsaudiouri="a b"/>.
        boolean iscontent = false;
        int len = section.length();
        for (int i = 0; i < len; i++) {
            char ch = section.charAt(i);

            if (iscontent) {
                sb.append(ch);
                if ('"' == ch) {
                    iscontent = false;
                }
            } else {
                if (' ' == ch || '\t' == ch || '\r' == ch || '\n' == ch) {

                } else {
                    sb.append(ch);
                    if ('"' == ch) {
                        iscontent = true;
                    }
                }
            }
        }
        section = sb.toString();


        // An odd number of quotes leaves iscontent set and rejects the tag. Otherwise the tag name
        // and '/>' are cut before the attribute parsers run.
        if (true != iscontent && section.startsWith("<" + MARK_STRING) && section.endsWith("/>")) {
            section = section.substring(("<" + MARK_STRING).length(),
                    section.length() - "/>".length());

            tas = ZPackageRaw.zCreateByString(section);
            if (null == tas) {
                tas = ZUri.zCreateByString(section);
                if (null == tas) {
                    ZLog.warn("unkown tts audio string. --> " + original);
                }
            }
        }

        return tas;
    }

    /**
     * Returns Strings and sections in text order: Hello<ttsaudio uri="a"/>world gives Hello, a URI
     * section, world. Empty text gives one empty string, and a tag at the very end adds no
     * trailing string.
     */
    public static Object[] zSplit(String text) {
        int pos = 0;
        ArrayList<Object> sections = new ArrayList<>();

        String rest = text;
        for (; ; ) {

            // pos only moves forward within rest, and it is reset to zero each time rest is cut after
            // a tag.
            pos = rest.indexOf("<", pos);
            if (pos < 0) {
                sections.add(rest);
                break;
            } else {
                // pe is searched from pos + 1, so any found '>' is at least 1; this branch
                // therefore means no '>' remains.
                int pe = rest.indexOf(">", pos + 1);
                if (pe <= 0) {
                    sections.add(rest);
                    break;
                }

                String tag = rest.substring(pos, pe + 1);
                ZTtsAudioSection tas = zCreateByString(tag);
                if (null == tas) {//不是标签
                    // The stray '<' stays in the text. For a<b <ttsaudio .../>, the first span
                    // runs from that '<' to the tag's '>' and fails, so the retry reaches the real
                    // tag.
                    pos++;
                    continue;
                }

                // Text before the tag is added only when it is non-empty.
                if (pos > 0) {
                    sections.add(rest.substring(0, pos));
                }
                sections.add(tas);

                rest = rest.substring(pe + 1);

                if (null != rest && rest.length() > 0) {
                    pos = 0;
                    continue;
                }
                break;
            }
        }

        return sections.toArray();

    }
}
