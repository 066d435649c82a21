/*
 * Holds the video capture settings: frame size, frame rate, reader count, content type, the video
 * source and its URL, plus movement values for position, direction and interval. init reads these
 * from an IConfiguration node and builds the source from its "Source" child, which also fills in
 * the URL. After that, the plain getters and setters let other code, such as the setup dialog,
 * read and change each value.
 */
package jp.co.telranex.volcano;

import jp.co.telranex.util.config.IConfiguration;

/**
 * @class_name 	: Settings
 * @description : 設定
 */
public class Settings{

	/**
	 * コンストラクタ
	 *
	 */
	Settings(){
	}

	/**
	 * 初期化
	 * @param config
	 * @throws Exception
	 */
	public void init(IConfiguration config)throws Exception{
        // width, height and frameRate are read with no fallback, so a missing or non-numeric
        // attribute makes Integer.valueOf throw and init fails.
        IConfiguration attr = config.getAttributes();
        this.width = Integer.valueOf(attr.get("width"));
        this.height = Integer.valueOf(attr.get("height"));
        this.frameRate = Integer.valueOf(attr.get("frameRate"));
        // reader and contenttype pass "5" and "video.quicktime" as fallbacks, so they may be left
        // out of the configuration.
        this.reader = Integer.valueOf(attr.get("reader", "5"));
        this.contentType = attr.get("contenttype", "video.quicktime");

        IConfiguration c = config.getChild("Source");
        // createSource also sets url as a side effect, so url holds the source's URL once init
        // returns.
        this.source = this.createSource(c);
	}

	/**
	 * 映像ソースを作成
	 * @param config
	 * @return
	 * @throws Exception
	 */
	protected ISource createSource(IConfiguration config)throws Exception{
		String cls = config.getAttributes().get("class");

		// The "class" attribute must name an ISource implementation with a public no-argument
		// constructor; lookup or cast failures propagate out of init.
		ISource ret = (ISource)Class.forName(cls).newInstance();
		ret.init(config);

		// Any url set earlier is overwritten by the new source's URL.
		this.url = ret.getUrl().toString();

		return ret;
	}

    // 映像ソース
	ISource source;
	public void setSource(ISource value){
		this.source = value;
	}
	public ISource getSource(){
		return this.source;
	}

	// ソースURL
	String url;
	public void setUrl(String value){
		this.url = value;
	}
	public String getUrl(){
		return this.url;
	}

	// 映像幅
	int width;
	public void setWidth(int value){
		this.width = value;
	}
	public int getWidth(){
		return this.width;
	}

	// 映像高さ
	int height;
	public void setHeight(int value){
		this.height = value;
	}
	public int getHeight(){
		return this.height;
	}


	// フレームレート
	int frameRate;
	public void setFrameRate(int value){
		this.frameRate = value;
	}
	public int getFrameRate(){
		return this.frameRate;
	}

	// 移動距離
	int position = 0;
	/**
	 * init does not load position, direction or interval, so they stay 0, 1 and 0 until their
	 * setters are called.
	 */
	public void setPosition(int value){
		this.position = value;
	}
	public int getPosition(){
		return this.position;
	}

	// 移動方向
	int direction = 1;
	public void setDirection(int value){
		this.direction = value;
	}
	public int getDirection(){
		return this.direction;
	}

	// 移動間隔
	int interval;
	public void setInterval(int value){
		this.interval = value;
	}
	public int getInterval(){
		return this.interval;
	}

	// ContentType
	String contentType;
	public void setContentType(String value){
		this.contentType = value;
	}
	public String getContentType(){
		return this.contentType;
	}

	// リーダー数
	int reader = 5;
	public void setReader(int value){
		this.reader = value;
	}
	public int getReader(){
		return this.reader;
	}
}
