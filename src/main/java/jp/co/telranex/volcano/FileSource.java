/*
 * Supplies image URLs and decoded images from a local directory that is given as a URL. init reads
 * the "url" attribute from the configuration, or setUrl sets the URL directly. listURL turns that
 * URL's path into a directory and lists every entry in it as a file: URL. listImage calls listURL
 * and reads each URL with ImageIO, keeping only the ones it can decode. The list that listURL
 * returns is the vecUrl field itself, which each later call clears and refills.
 */
package jp.co.telranex.volcano;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jp.co.telranex.util.config.IConfiguration;

/**
 * 画像取得元をファイルかURLで取得するクラス<P>
 *
 */
public class FileSource implements ISource {

    /** 画像取得元のURL */
    URL url;
    
    /** URL */
    List<URL> vecUrl = new ArrayList<>();

    /**
     * 初期化を行う。<P>
     * @param set 設定項目を読み込んだインスタンス
     * @throws Exception 例外が発生した場合
     */
    @Override
    public void init(IConfiguration set) throws Exception {

        // 属性を取得する。
        IConfiguration attr = set.getAttributes();
        // URLを設定する。
        this.url = new URL(attr.get("url"));
    }
    
    /**
     * ファイルリストを返す
     * @return URL
     * @throws Exception 例外が発生した場合
     */
    @Override
    public List<URL> listURL() throws Exception {
        // URLのファイルディレクトリを取得する（%20などのエスケープを解き、+はそのままにする）。
        File path = new File(URLDecoder.decode(
            this.url.getPath().replace("+", "%2B"), StandardCharsets.UTF_8));
        // 画像のファイル名を保持するリストをクリアする。
        vecUrl.clear();
        // ディレクトリ内のファイルをリストに設定する。
        File[] files = path.listFiles();
        // ディレクトリが読めない場合
        if (files == null) {
            // listFiles returns null when the path is not a directory or cannot be read, so this
            // throws rather than returning an empty list that would look like an empty folder.
            throw new FileNotFoundException(path.toString());
        }
        // Every entry is added in the order listFiles gives, which is not sorted, and
        // subdirectories are included as well as files.
        for (int i = 0; i < files.length; i++) {
            // toURI percent-escapes the name again, so a file named "a b.jpg" becomes a URL ending
            // in "a%20b.jpg".
            vecUrl.add(files[i].toURI().toURL());
        }
        // ファイルを返す。
        return vecUrl;
    }

    /**
     * 画像リストを返す<P>
     * @return List<Image> 画像リスト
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
            // This list is the same vecUrl object that listURL just refilled; entries that ImageIO
            // cannot decode come back as null and are skipped without being counted.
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
     * URLを設定する。
     * @param newUrl URL
     */
    public void setUrl(URL newUrl) {
        // This replaces the URL read by init, and the next listURL call uses it.
        url = newUrl;
    }
    
    /**
     * URLを返す。
     * @return URL
     */
    public URL getUrl() {
        return url;
    }
}
