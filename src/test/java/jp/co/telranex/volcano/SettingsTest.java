/*
 * Feeds XML text through DOMConfiguration into Settings.init and checks the result. The Sakurajima
 * element's attributes give the size and frame rate, its Source child gives the source class and
 * URL, and the reader and content type take default values when omitted. A missing width, a
 * missing file and non-XML text must all throw.
 */
package jp.co.telranex.volcano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.co.telranex.util.config.DOMConfiguration;

/**
 * 設定ファイルから Settings を作るテスト<P>
 */
public class SettingsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * 設定ファイルを読んで Settings を初期化する。<P>
     */
    Settings init(String xml) throws Exception {
        File file = tmp.newFile();
        Files.writeString(file.toPath(), xml);
        Settings set = new Settings();
        // getChild runs on the parsed document node, whose element child is the root Sakurajima
        // element.
        set.init(new DOMConfiguration(file.getPath()).getChild("Sakurajima"));
        return set;
    }

    /** 名前のソースをURLで作り、reader と contenttype は省略時の値 */
    @Test
    public void initCreatesTheNamedSourceAndTakesDefaults() throws Exception {
        // With no reader or contenttype attribute, Settings must return 5 and video.quicktime.
        Settings set = init("<Sakurajima width='320' height='240' frameRate='4'>"
            + "<Source class='jp.co.telranex.volcano.HtmlSource' url='http://127.0.0.1:8000/'/></Sakurajima>");

        assertTrue(set.getSource() instanceof HtmlSource);
        assertEquals("http://127.0.0.1:8000/", set.getSource().getUrl().toString());
        assertEquals("http://127.0.0.1:8000/", set.getUrl());
        assertEquals(320, set.getWidth());
        assertEquals(240, set.getHeight());
        assertEquals(4, set.getFrameRate());
        assertEquals(5, set.getReader());
        assertEquals("video.quicktime", set.getContentType());
    }

    /** width の無い設定、無いファイル、XMLでないファイルは例外 */
    @Test
    public void brokenSettingsThrow() throws Exception {
        try {
            // Without width, init is expected to throw NumberFormatException in particular.
            init("<Sakurajima height='240' frameRate='4'>"
                + "<Source class='jp.co.telranex.volcano.FileSource' url='file:/tmp/'/></Sakurajima>");
            fail("no width");
        } catch (NumberFormatException ex) {
        }
        try {
            // The DOMConfiguration constructor parses the file at once, so a missing file throws
            // there.
            new DOMConfiguration(new File(tmp.getRoot(), "missing.xml").getPath());
            fail("missing file");
        } catch (Exception ex) {
        }
        try {
            // Text that is not XML fails while the document is parsed, before Settings.init runs.
            init("not xml");
            fail("not xml");
        } catch (Exception ex) {
        }
    }
}
