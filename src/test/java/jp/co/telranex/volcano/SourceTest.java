/*
 * Tests FileSource and HtmlSource. listURL lists every entry of a folder or every link on a page,
 * and listImage keeps only the entries that load as images. A local HttpServer serves a generated
 * page whose links are relative, root-relative and absolute, so HtmlSource's resolution of each
 * kind is checked against the same folder.
 */
package jp.co.telranex.volcano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * FileSource と HtmlSource のテスト<P>
 */
public class SourceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** フォルダの全ファイルを挙げ、画像だけを読む */
    @Test
    public void fileSourceReadsTheImagesOfAFolder() throws Exception {
        File dir = WindowTestHelper.images(tmp.newFolder("images"), 3);
        Files.writeString(new File(dir, "notes.txt").toPath(), "not an image");
        FileSource src = new FileSource();
        src.setUrl(dir.toURI().toURL());

        // listURL counts all 4 files, notes.txt included, and listImage drops the text file.
        assertEquals(4, src.listURL().size());
        assertEquals(3, src.listImage().size());
    }

    /** 名前に空白のあるフォルダも読み、無いフォルダは FileNotFoundException */
    @Test
    public void fileSourceDecodesThePathOfTheFolder() throws Exception {
        // A folder name with a space puts %20 in the file URL, which FileSource must decode to
        // find the folder.
        File dir = WindowTestHelper.images(tmp.newFolder("my images"), 2);
        FileSource src = new FileSource();
        src.setUrl(dir.toURI().toURL());
        assertEquals(2, src.listURL().size());

        // A folder that does not exist must raise FileNotFoundException from listURL.
        src.setUrl(new File(dir, "none").toURI().toURL());
        try {
            src.listURL();
            fail();
        } catch (FileNotFoundException ex) {
        }
    }

    /** 相対、/ 始まり、http:// のリンクをURLにして画像だけを読む */
    @Test
    public void htmlSourceReadsTheImagesThatThePageLinks() throws Exception {
        File dir = WindowTestHelper.images(tmp.newFolder("cam"), 3);
        Files.writeString(new File(dir, "notes.txt").toPath(), "not an image");
        // Port 0 lets the system choose a free port, which getAddress then reports.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String top = "http://127.0.0.1:" + server.getAddress().getPort();
        Files.writeString(new File(dir, "index.html").toPath(), "<html><body><a name='top'>camera</a>"
            + "<a href='img0.png'>0</a><a href='/cam/img1.png'>1</a>"
            + "<a href='" + top + "/cam/img2.png'>2</a><a href='notes.txt'>notes</a></body></html>");
        server.createContext("/cam/", ex -> {
            // substring(5) strips "/cam/", so "/cam/" serves index.html and "/cam/img1.png" serves
            // img1.png.
            String name = ex.getRequestURI().getPath().substring(5);
            byte[] body = Files.readAllBytes(new File(dir, name.isEmpty() ? "index.html" : name).toPath());
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            HtmlSource src = new HtmlSource();
            src.setUrl(new URL(top + "/cam/"));

            // The anchor with no href gives no URL, and the links keep their order on the page.
            assertEquals(Arrays.asList(new URL(top + "/cam/img0.png"), new URL(top + "/cam/img1.png"),
                new URL(top + "/cam/img2.png"), new URL(top + "/cam/notes.txt")), src.listURL());
            assertEquals(3, src.listImage().size());
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }
}
