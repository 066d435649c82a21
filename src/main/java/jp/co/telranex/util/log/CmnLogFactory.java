package jp.co.telranex.util.log;

/**
 * @class_name 	: CmnLogFactory
 * @description : ロガーを作成する
 */
public class CmnLogFactory{

	/**
	 * ロガーを返す
	 * @return ロガー
	 */
	public static CmnLogger getLogger(){
		return new CmnLogger();
	}
}
