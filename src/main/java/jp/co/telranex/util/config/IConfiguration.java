package jp.co.telranex.util.config;

/**
 * @class_name 	: IConfiguration
 * @description : 設定項目のインターフェース
 */
public interface IConfiguration{

	/**
	 * 属性を返す
	 * @return 属性の設定項目
	 */
	IConfiguration getAttributes();

	/**
	 * 値を返す
	 * @param name 名前
	 * @return 値。無い場合はnull
	 */
	String get(String name);

	/**
	 * 値を返す
	 * @param name 名前
	 * @param def 無い場合の値
	 * @return 値
	 */
	String get(String name, String def);

	/**
	 * 子の設定項目を返す
	 * @param name 名前
	 * @return 子の設定項目。無い場合はnull
	 */
	IConfiguration getChild(String name);
}
