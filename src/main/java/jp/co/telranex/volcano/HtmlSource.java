/*
 * Collects image URLs from the anchor links of an HTML page and reads them as images. listURL
 * downloads the page at url and runs the Swing HTML parser with the inner ParseCallback, which
 * appends each anchor's href to vecFile. It then resolves every href against the page URL into
 * vecUrl and returns that shared list. listImage calls listURL and keeps only the links that
 * ImageIO can decode. The url must be set by init or setUrl before listURL is called, and both
 * lists are cleared and refilled on each call.
 */
package jp.co.telranex.volcano;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import jp.co.telranex.util.config.IConfiguration;

/**
 * 画像取得元をHTMLで取得するクラス<P>
 *
 */
public class HtmlSource implements ISource {

    /** HTMLのURL */
    URL url;
    
    /** ソース */
    List<String> vecFile = new ArrayList<>();
    
    /** URL */
    List<URL> vecUrl = new ArrayList<>();

    /** パーサーフレームワーク */
    ParserDelegator parser = new ParserDelegator();
    /** パーサーコールバック */
    ParseCallback cb = new ParseCallback();
    
    /**
     * 初期化を行う。<P>
     */
    public void init(IConfiguration set) throws Exception {

        // HTML画像取得元の場合
        IConfiguration attr = set.getAttributes();
        // URLを設定する。
        this.url = new URL(attr.get("url"));
    }
    
    /**
     * コールバッククラス<P>
     * 
     *
     */
    class ParseCallback extends HTMLEditorKit.ParserCallback {
        /**
         * 開始タグを処理する。<P>
         * @param tag タグ
         * @param attr 属性
         * @param pos 位置
         */
        public void handleStartTag(HTML.Tag tag, MutableAttributeSet attr,
            int pos) {
            
            // A以外のタグはリターンする。
            if (!tag.equals(HTML.Tag.A)) {
                // Only anchor start tags are examined; img tags are ignored, so a picture is found
                // only when it is linked, not when it is embedded.
                return;
            }
            
            // 属性のHREF（ファイル名）を取得する。
            String file = (String) attr.getAttribute(HTML.Attribute.HREF);
            // HREFが無いアンカーは無視する。
            if (file == null) {
                // Hrefs are stored as raw strings and resolved later in listURL, and a link that
                // appears twice is added twice.
                return;
            }
            // 読み込むファイル名のリストに追加する。
            vecFile.add(file);
        }
    }

    /**
     * ファイルリストを返す<P>
     * @return List のリストを返す。
     * @throws Exception 例外が発生した場合
     */
    @Override
    public List<URL> listURL() throws Exception {
        // 画像のファイル名を保持するリストをクリアする。
        vecFile.clear();
        // コネクション
        URLConnection con = url.openConnection();
        // インプットストリームリーダーを作成する。
        InputStreamReader rd = new InputStreamReader(con.getInputStream());
        // The finally block closes the reader even if parsing throws; the true argument makes the
        // parser ignore a charset declared in the page, and the reader decodes with the platform
        // default charset.
        try {
            // リードする。
            parser.parse(rd, cb, true);
        } finally {
            // リーダーをクローズする。
            rd.close();
        }
        // URLのリストをクリアする。
        vecUrl.clear();
        // ループする。
        for (int i = 0; i < vecFile.size(); i++) {
            // ファイル名を取得する。
            String file = vecFile.get(i);
            // URLを設定する。
            URL url;
            // httpの場合
            if (file.startsWith("http://")) {
                // A link with an absolute http address is used exactly as written.
                url = new URL(file);
            // ルートの場合
            } else if (file.startsWith("/")) {
                url = new URL("http://" + this.url.getAuthority() + file);
            // 相対パスの場合
            } else {
                url = new URL(this.url, file);
            }
            // URLをリストに追加する。
            vecUrl.add(url);
        }
        // ファイルを返す。
        return vecUrl;
    }

    /**
     * 画像リストを返す<P>
     * @return 画像リストを返す。
     * @throws Exception 例外が発生した場合
     */
    @Override
    public List<Image> listImage() throws Exception {
        // 画像リストのベクターを作成する。
        List<Image> ret = new ArrayList<>();

        // ファイルリストを取得する
        List<URL> list = listURL();
        // ループする。
        for (int i = 0; i < list.size(); i++) {
            // Links to non-image content such as other HTML pages make ImageIO.read return null
            // and are skipped, but a link whose stream cannot be opened throws and ends the whole
            // listing.
            URL url = list.get(i);
            // 画像を作成する
            BufferedImage img = ImageIO.read(url);
            // 画像が存在する場合
            if (img != null) {
                // 画像をリストに追加する
                ret.add(img);
                // 読み込んだ画像を出力する。
                System.out.println(url + ":" + img);
            }
        }
        // 画像リストを返す。
        return ret;
    }

    /**
     * URLを設定する。<P>
     * @param newUrl 設定するURL
     */
    public void setUrl(URL newUrl) {
        // listURL reads this field both to fetch the page and as the base for resolving relative
        // links.
        url = newUrl;
    }
    
    /**
     * URLを返す。<P>
     * @return URL
     */
    public URL getUrl() {
        return url;
    }

}
