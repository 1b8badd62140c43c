/*
 * Downloads one file from an FTP server into the app's private file storage, using Apache Commons
 * Net. The constructor fixes the host and credentials. setTimeout and setPort can be called before
 * download to replace the defaults of 10000 ms and port 21. download connects, checks the server
 * reply, logs in, sets binary passive transfer, changes directory and then retrieves the file, in
 * that order. It disconnects and returns false at the first step that fails.
 */
package jp.jalrovel.puriphoto.http;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * 
 * FTP通信
 *
 */
public class FTPJalrovel {
	private static final String TAG = "Jalrovel";
	/**
	 * In milliseconds; the same value is used for the default, socket and data-connection
	 * timeouts.
	 */
	private static final int TIMEOUT = 10000;
	private static final int PORT = 21;
	
	private Context mContext = null;
	private int mTimeOut = TIMEOUT;
	private int mPort = PORT;
	private String mHost = "";
	private String mUser = "";
	private String mPass = "";
	
	/**
	 * コンストラクタ
	 * @param context Context
	 * @param host ホスト
	 * @param user ユーザーID
	 * @param pass パスワード
	 */
	public FTPJalrovel(Context context, String host, String user, String pass) {
		mContext = context;
		mHost = host;
		mUser = user;
		mPass = pass;
	}
	
	/**
	 * タイムアウト設定
	 * @param time
	 */
	public void setTimeout(int time) {
		mTimeOut = time;
	}
	
	/**
	 * ポート設定
	 * @param port
	 */
	public void setPort(int port) {
		mPort = port;
	}
	
	/**
	 * ダウンロード
	 * @param dir FTP上のディレクトリパス
	 * @param fileName FTP上ファイル名
	 * @return true：成功、false：失敗
	 */
	public boolean download(String dir, String fileName) {
		FileOutputStream fos = null;
		FTPClient client = new FTPClient();
		try {
			// Commons Net only applies the default timeout to sockets opened after this call, so
			// it must come before connect.
			client.setDefaultTimeout(mTimeOut);
			client.connect(mHost, mPort);
			// The TCP connection can succeed while the server's greeting is a negative reply, so
			// the reply code is checked separately.
			if(!FTPReply.isPositiveCompletion(client.getReplyCode())){
				Log.e(TAG, "Connect failed.");
				client.disconnect();
				return false;
			}
			
			// setSoTimeout acts on the open control socket, so it can only come after connect.
			client.setSoTimeout(mTimeOut);
			
			if(!client.login(mUser, mPass)) {
				Log.e(TAG, "Login failed.");
				client.disconnect();
				return false;
			}
			
			// BINARY形式
			client.setFileType(FTPClient.BINARY_FILE_TYPE);
			
			// PassiveモードをONにする
			client.enterLocalPassiveMode();
			
			// Bounds each blocking read on the data connection during retrieveFile.
			client.setDataTimeout(mTimeOut);
			
			if(!client.changeWorkingDirectory(dir)) {
				Log.e(TAG, "Dir failed.");
				client.disconnect();
				return false;
			}
			
			// MODE_PRIVATE replaces any existing file of this name in the app's files directory. A
			// name containing a path separator makes openFileOutput throw, which ends in the catch
			// block.
			fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			
			boolean done = client.retrieveFile(fileName, fos);
			
			// The stream is closed before the result is checked, so deleteFile below acts on a
			// closed file.
			fos.close();
			client.disconnect();
			// A refused transfer leaves no empty or partial file behind.
			if(!done) {
				Log.e(TAG, "Retrieve failed.");
				mContext.deleteFile(fileName);
				return false;
			}
			
		} catch(Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception:" + e.toString());
			try {
				// fos stays null if the failure came before openFileOutput, and then there is no
				// local file to close or delete.
				if(fos != null) {
					fos.close();
					mContext.deleteFile(fileName);
				}
				client.disconnect();
			} catch(Exception e2) {}
			return false;
		}
		
		Log.d(TAG, "FTP download finish. " + fileName);
		return true;
	}
}
