/*
 * Drives a Sakurajima3 window through its menus: the setup dialog, reading, writing images, the
 * error dialog for an empty URL and the about box. Before each test a fresh window starts from a
 * settings file whose FileSource URL is a folder of two generated images, and the window is
 * disposed afterwards. setup opens the dialog, checks that it shows the current URL and fills
 * every field; press closes it with OK or Cancel and waits until it is hidden.
 */
package jp.co.telranex.volcano;

import static jp.co.telranex.volcano.WindowTestHelper.choose;
import static jp.co.telranex.volcano.WindowTestHelper.click;
import static jp.co.telranex.volcano.WindowTestHelper.find;
import static jp.co.telranex.volcano.WindowTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sakurajima3 の設定、出力、読み込みのエラー、バージョン表示のテスト<P>
 */
public class Sakurajima3Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** ウィンドウ */
    Sakurajima3 win;
    /** 設定ファイルのフォルダ */
    File first;

    @Before
    public void start() throws Exception {
        first = WindowTestHelper.images(tmp.newFolder("first"), 2);
        win = WindowTestHelper.start(Sakurajima3.class,
            WindowTestHelper.settings(tmp.getRoot(), "FileSource", first.toURI().toString()));
    }

    @After
    public void close() {
        win.dispose();
    }

    /**
     * ファイル > 設定 を開いて値を入れる。<P>
     * @param url URL
     * @return 設定ダイアログ
     */
    SetupDialog setup(String url) throws Exception {
        // The fifth item of the first menu opens SetupDialog, which find then locates.
        click(win.menuBar.getMenu(0).getItem(4));
        SetupDialog dlg = find(SetupDialog.class);
        assertEquals(first.toURI().toString(), dlg.txtUrl.getText());
        // The fields are changed on the event dispatch thread, where Swing components must be
        // touched.
        SwingUtilities.invokeAndWait(() -> {
            dlg.txtUrl.setText(url);
            dlg.slider.setValue(7);
            dlg.valWidth.setValue(32);
            dlg.valHeight.setValue(24);
            dlg.valReader.setValue(3);
            dlg.cmbType.setSelectedItem("video.mpeg");
        });
        return dlg;
    }

    /**
     * OK(既定のボタン)か、その隣の Cancel を押して閉じるのを待つ。<P>
     */
    void press(SetupDialog dlg, boolean ok) throws Exception {
        JButton btnOk = dlg.getRootPane().getDefaultButton();
        // Cancel is taken to be the second component of the panel that holds the default OK
        // button.
        click(ok ? btnOk : (JButton) btnOk.getParent().getComponent(1));
        waitFor(() -> !dlg.isShowing());
    }

    /** Cancel は Settings を変えず、OK は入れ、次の取り込みは新しいURLから読む */
    @Test
    public void setupStoresTheFieldsOnOkOnly() throws Exception {
        File second = WindowTestHelper.images(tmp.newFolder("second"), 3);
        // After Cancel, every value must still match the settings file: the first folder's URL,
        // frame rate 10, width 64 and reader 2.
        press(setup(second.toURI().toString()), false);
        assertEquals(first.toURI().toString(), win.set.getUrl());
        assertEquals(10, win.set.getFrameRate());
        assertEquals(64, win.set.getWidth());
        assertEquals(2, win.set.getReader());

        press(setup(second.toURI().toString()), true);
        assertEquals(second.toURI().toString(), win.set.getUrl());
        assertEquals(7, win.set.getFrameRate());
        assertEquals(32, win.set.getWidth());
        assertEquals(24, win.set.getHeight());
        assertEquals(3, win.set.getReader());
        assertEquals("video.mpeg", win.set.getContentType());

        // Reading after OK must yield three images, the count in the second folder, which shows
        // that the new URL is used.
        click(win.menuBar.getMenu(1).getItem(0));
        waitFor(() -> win.vecImg.size() == 3 && win.readThr == null);
    }

    /** 出力は読んだ画像だけを、そのURLのファイル名のJPEGで書く */
    @Test
    public void writeNamesEachImageAfterItsUrl() throws Exception {
        for (String name : new String[] {"a.txt", "b.txt", "c.txt"}) {
            // Three non-image files beside the two images check that reading keeps only the images
            // and that writing outputs only what was read.
            Files.writeString(new File(first, name).toPath(), "not an image");
        }
        click(win.menuBar.getMenu(1).getItem(0));
        waitFor(() -> win.vecImg.size() == 2 && win.readThr == null);

        File out = tmp.newFolder("out");
        // The second item of the first menu writes the images; choose answers the file chooser
        // with a path in out, and the test expects exactly two files, named after the images'
        // URLs.
        click(win.menuBar.getMenu(0).getItem(1));
        choose(new File(out, "x"));
        waitFor(() -> out.list().length == 2 && win.writeThr == null);
        for (String name : new String[] {"img0.png", "img1.png"}) {
            ImageReader rd = ImageIO.getImageReaders(ImageIO.createImageInputStream(new File(out, name))).next();
            assertEquals("jpeg", rd.getFormatName().toLowerCase());
            int written = ImageIO.read(new File(out, name)).getRGB(32, 24);
            int source = ImageIO.read(new File(first, name)).getRGB(32, 24);
            // The red channel of the pixel at (32, 24) is compared with a tolerance of 8 to allow
            // for JPEG loss.
            assertEquals(source >> 16 & 0xff, written >> 16 & 0xff, 8);
        }
    }

    /** URL が空の取り込みは "Error occurred" のダイアログで終わる */
    @Test
    public void readWithAnEmptyUrlShowsTheError() throws Exception {
        // With an empty URL the read must fail, show a message starting with "Error occurred." and
        // store no image.
        win.set.setUrl("");
        click(win.menuBar.getMenu(1).getItem(0));
        JOptionPane pane = find(JOptionPane.class);
        assertTrue(pane.getMessage().toString().startsWith("Error occurred."));
        // Setting the pane's value closes the dialog so that the read can finish.
        SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
        waitFor(() -> win.readThr == null);
        assertEquals(0, win.vecImg.size());
    }

    /** ヘルプ > 桜島Viewerについて はマニフェストのタイトルとバージョンを示す */
    @Test
    public void aboutShowsTheTitleAndVersion() throws Exception {
        click(win.menuBar.getMenu(2).getItem(0));
        JOptionPane pane = find(JOptionPane.class);
        // The label must contain the title and the version; the test name ties these to the
        // manifest.
        assertTrue(((JLabel) pane.getMessage()).getText().contains("桜島Viewer ver 1.0"));
        SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
        waitFor(() -> !pane.isShowing());
    }
}
