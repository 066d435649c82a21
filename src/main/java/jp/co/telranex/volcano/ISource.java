package jp.co.telranex.volcano;

import java.awt.Image;
import java.net.URL;
import java.util.List;

import jp.co.telranex.util.config.IConfigurable;

/**
 * 画像取得先を定義するインターフェース<P>
 * 
 *
 */
public interface ISource extends IConfigurable {

    /**
     * URLを設定する。<P>
     * @param newUrl URL
     */
    void setUrl(URL newUrl);
    
    /**
     * URLを返す。<P>
     * @return URL
     */
    URL getUrl();

    /**
     * ファイルリストを返す<P>
     * @return URL のリストを返す。
     * @throws Exception 例外が発生した場合
     */
    List<URL> listURL() throws Exception;
    
    /**
     * 画像リストを返す<P>
     * @return Image のリスト
     * @throws Exception 例外が発生した場合
     */
    List<Image> listImage() throws Exception;
    
}
