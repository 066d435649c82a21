package jp.co.telranex.util.config;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * @class_name 	: DOMConfiguration
 * @description : XMLファイルをDOMで読み込んだ設定項目
 */
public class DOMConfiguration implements IConfiguration{

	/**
	 * コンストラクタ
	 * @param file XMLファイル
	 * @throws Exception ファイルが無いかXMLでない場合
	 */
	public DOMConfiguration(String file)throws Exception{
		this.node = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
	}

	/**
	 * コンストラクタ
	 * @param node ノード
	 */
	DOMConfiguration(Node node){
		this.node = node;
	}

	// ノード(文書か要素)
	Node node;

	/**
	 * 属性を返す(値は要素の属性から読む)
	 * @return 属性の設定項目
	 */
	public IConfiguration getAttributes(){
		return this;
	}

	/**
	 * 属性の値を返す
	 * @param name 属性名
	 * @return 値。無い場合はnull
	 */
	public String get(String name){
		return this.get(name, null);
	}

	/**
	 * 属性の値を返す
	 * @param name 属性名
	 * @param def 無い場合の値
	 * @return 値
	 */
	public String get(String name, String def){
		Element e = (Element)this.node;
		return e.hasAttribute(name) ? e.getAttribute(name) : def;
	}

	/**
	 * 子要素の設定項目を返す
	 * @param name 要素名
	 * @return 子要素の設定項目。無い場合はnull
	 */
	public IConfiguration getChild(String name){
		for(Node n = this.node.getFirstChild(); n != null; n = n.getNextSibling()){
			if(n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)){
				return new DOMConfiguration(n);
			}
		}
		return null;
	}
}
