/*
 * Starts a Sakurajima2 window from a settings file that points a FileSource at five generated
 * images. The test then checks that a read can be stopped part way through.
 */
package jp.co.telranex.volcano;

import static jp.co.telranex.volcano.WindowTestHelper.click;
import static jp.co.telranex.volcano.WindowTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.JMenu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sakurajima2 の起動と取り込みのテスト<P>
 */
public class Sakurajima2Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** 設定ファイルで起動し、開始で読んだ画像をステータスバーに示し、中断で途中で止まる */
    @Test
    public void startsAndReadsUntilStopped() throws Exception {
        File dir = WindowTestHelper.images(tmp.newFolder("images"), 5);
        Sakurajima2 win = WindowTestHelper.start(Sakurajima2.class,
            WindowTestHelper.settings(tmp.getRoot(), "FileSource", dir.toURI().toString()));
        JMenu menu = win.menuBar.getMenu(1);
        JLabel status = (JLabel) win.status.getComponent(0);
        // 一枚目を読んだら 中断 を押す
        status.addPropertyChangeListener("text", ev -> menu.getItem(1).doClick(0));

        // The first item starts the read. The listener added above presses the second item on the
        // first change of the status text, so only one image should end up stored.
        click(menu.getItem(0));
        // The read counts as finished once readThr is cleared and the first item is enabled again.
        waitFor(() -> win.vecImg.size() > 0 && win.readThr == null && menu.getItem(0).isEnabled());

        assertEquals(1, win.vecImg.size());
        assertEquals(win.mapImg.keySet().iterator().next(), status.getText());
        assertFalse(menu.getItem(1).isEnabled());
        win.dispose();
    }
}
