/*
 * Shows an "about" box for the application. Construction reads the title and version from the
 * manifest through CmnManifest. show() then wraps an HTML label in an information JOptionPane and
 * opens it as a separate dialog. The label holds the title, the version and the JVM's max, total
 * and free memory, formatted with thousands separators (1234567 becomes "1,234,567").
 */
package jp.co.telranex.volcano;

import java.awt.Dialog;
import java.awt.Frame;
import java.text.DecimalFormat;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import jp.co.telranex.util.common.CmnManifest;

/**
 * バージョン情報のダイアログ<BR>
 *
 */
public class AboutDialog extends JDialog {
    
    private static final long serialVersionUID = 1L;
    
    /** タイトル */
    String title;
    /** バージョン */
    String version;
    
    /** ラベル */
    JLabel lbl;
    /** パネル */
    JOptionPane pane;
    
    /**
     * コンストラクタ。<P>
     * @param p フレーム
     */
    protected AboutDialog(Frame p) {
        // Passing true makes this dialog modal to its owner frame.
        super(p, true);

        // 初期化を行う。
        init();
    }
    
    /**
     * コンストラクタ。<P>
     * @param p ダイアログ
     */
    protected AboutDialog(Dialog p) {
        // Same as the frame constructor, but the owner is another dialog.
        super(p, true);
        // 初期化を行う。
        init();
    }
    
    /**
     * コンストラクタ。<P>
     */
    protected AboutDialog() {
        // 初期化を行う。
        init();
    }
    
    /**
     * 初期化を行う。<P>
     */
    public void init() {
        // Any failure while reading the manifest is printed and then ignored. Title and version
        // stay null, so the label shows "null ver null".
        try {
            // マニフェストファイルを読み込む
            CmnManifest mn = new CmnManifest(getClass());
            // タイトルとバージョンを取得する
            title = mn.getTitle();
            version = mn.getVersion();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * ダイアログを表示する。<P>
     */
    public void show() {
        // ラベルを作成する。
        lbl = createLabel();

        // パネルを作成する。
        pane = new JOptionPane(lbl, JOptionPane.INFORMATION_MESSAGE,
            JOptionPane.DEFAULT_OPTION);
        // ダイアログを作成する。
        String text = "Volcano";
        // The pane builds its own modal dialog on this dialog's owner. setVisible then blocks
        // until the user closes it with the default OK button.
        JDialog dlg = pane.createDialog(getParent(), text);

        // ダイアログを表示する。
        dlg.setVisible(true);
    }
    
    /**
     * ラベルを作成する。<P>
     */
    JLabel createLabel() {
        // フォーマットを作成する。(#,###)
        DecimalFormat df = new DecimalFormat("#,###");
        // ランタイムを取得する。
        Runtime rt = Runtime.getRuntime();
        
        // HTMLを作成する。
        String html = "<HTML>" + title + " ver " + version
            + "<BR><BR>Copyright (C) 1995-2005 Example Software all rights reserved."
            + "<BR><A HREF='http://www.vendor.example/'>http://www.vendor.example/</A>"
            + "<BR><HR color='gray'><BR>maxMemory=" + df.format(rt.maxMemory())
            + "<BR>totalMemory=" + df.format(rt.totalMemory())
            + "<BR>freeMemory=" + df.format(rt.freeMemory()) + "<BR></HTML>";
        // ラベルを作成する。
        JLabel lbl = new JLabel(html);
        
        // ラベルを返す。
        return lbl;
    }
}
