package jp.co.telranex.util.log;

/**
 * @class_name 	: CmnLogger
 * @description : 標準エラーに出力するロガー
 */
public class CmnLogger{

	/**
	 * エラーを出力する
	 * @param source 発生元
	 * @param message メッセージ
	 * @param ex 例外
	 */
	public void error(Object source, String message, Throwable ex){
		System.err.println("ERROR " + source + ": " + message);
		if(ex != null){
			ex.printStackTrace();
		}
	}
}
