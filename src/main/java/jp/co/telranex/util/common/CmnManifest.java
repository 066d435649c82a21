/*
 * Reads the main attributes of the manifest stored beside a given class, whether the class sits in
 * a jar or a class folder, and returns its implementation title and version. The constructor loads
 * the attributes once, and both getters read that shared field.
 */
package jp.co.telranex.util.common;

import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * @class_name 	: CmnManifest
 * @description : クラスを収めたjar(またはクラスフォルダ)のマニフェスト
 */
public class CmnManifest{

	/**
	 * コンストラクタ
	 * @param cls クラス
	 * @throws Exception マニフェストが読めない場合
	 */
	public CmnManifest(Class<?> cls)throws Exception{
		// クラスのURLからクラスのパスを除いた所にMETA-INFがある
		String name = cls.getName().replace('.', '/') + ".class";
		String url = cls.getClassLoader().getResource(name).toString();
		// Cutting the class's own relative path off its resource URL leaves the jar or folder
		// root. For example, "jar:file:/a.jar!/x/Y.class" minus "x/Y.class" gives
		// "jar:file:/a.jar!/".
		URL mf = new URL(url.substring(0, url.length() - name.length()) + "META-INF/MANIFEST.MF");
		try(InputStream in = mf.openStream()){
			this.attr = new Manifest(in).getMainAttributes();
		}
	}

	// 主属性
	Attributes attr;

	/**
	 * タイトルを返す
	 * @return Implementation-Title
	 */
	public String getTitle(){
		// This is null when the manifest has no Implementation-Title entry.
		return this.attr.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
	}

	/**
	 * バージョンを返す
	 * @return Implementation-Version
	 */
	public String getVersion(){
		return this.attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
	}
}
