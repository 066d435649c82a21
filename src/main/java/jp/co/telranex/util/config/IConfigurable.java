package jp.co.telranex.util.config;

/**
 * @class_name 	: IConfigurable
 * @description : 設定項目で初期化できるクラスのインターフェース
 */
public interface IConfigurable{

	/**
	 * 初期化
	 * @param config 設定項目
	 * @throws Exception 例外が発生した場合
	 */
	void init(IConfiguration config)throws Exception;
}
