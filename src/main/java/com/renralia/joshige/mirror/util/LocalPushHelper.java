/*
 * Schedules and cancels three kinds of local notification (stamina recovery, story clear and
 * birthday) from the query of a URL passed to setLocalPush. setLocalPush picks the kind by looking
 * for a resource-defined parameter name or site path in the URL. The chosen method builds the
 * message from per-character lists and hands it to AlertSender with a delay in milliseconds and a
 * type number. localPushMessageFileRead fills those lists and must run first; before that, lookups
 * fail inside caught exceptions and the text stays empty. Cancelling is done one type number at a
 * time.
 */
package com.renralia.joshige.mirror.util;

import android.content.Context;

import com.renralia.joshige.mirror.R;
import com.renralia.joshige.mirror.WebviewActivity;
import com.renralia.joshige.mirror.notification.AlertSender;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

//ローカルプッシュ通知のヘルパークラスです。

public class LocalPushHelper
{
	/**
	 * Supplies get_parameter, which reads one named value from a query string; callers here treat
	 * an empty result as absent.
	 */
	private JsgCommonHelper mJoshigeCommonIf;
	private Context mContext;
	/**
	 * Takes a message, a delay and a type number to schedule a push, and a type number alone to
	 * cancel one.
	 */
	private AlertSender mLocalPushSendIf;
	
	/**
	 * One hour in milliseconds (3600 × 1000), the delay before a story-clear push.
	 */
	private final static int STORY_END_PUSH_TIME = 3600 * 1000;
	
	/**
	 * Hour of day (10:00) at which the birthday push fires; it is also the cutoff for treating
	 * today's birthday as still ahead.
	 */
	private final static int BIRTHDAY_PUSH_TIME = 10;
	
	//ストーリー結末ローカルプッシュタイプ：ノーマル
	private final static int STORY_BRANCH_TYPE_NORMAL = 2;
	//ストーリー結末ローカルプッシュタイプ：ハッピー
	private final static int STORY_BRANCH_TYPE_HAPPY = 10;
	//誕生日プッシュ解禁日（誕生日からの日数）
	private final static int BIRTHDAY_LEG_DATE = -7;

	//メッセージファイル内でヒロイン名に置き換える文字列。
	private final static String LOCAL_PUSH_HEROIN_NAME = "[HEROIN_NAME]";


	//ローカルプッシュの設定分け用数値。
	public final static int LOCAL_PUSH_TYPE_STAMINA_RECOVERY = 1;
	public final static int LOCAL_PUSH_TYPE_STORY_CLEAR = 2;
	public final static int LOCAL_PUSH_TYPE_HAPPY_BIRTHDAY = 3;
	
	//メッセージファイルの保存先ディレクトリ
	private String downloadDireactory = "";

	/**
	 * Per-character texts indexed by character id and read from the message file, where gaps
	 * become "" entries. All six lists are null until a read succeeds and again after a failed
	 * read. heroinNameList's size also bounds the ids that getCharaId accepts.
	 */
	private ArrayList<String> heroinNameList;
	private ArrayList<String> originalRecoveryList;
	private ArrayList<String> fesRecoveryList;
	private ArrayList<String> normalEndList;
	private ArrayList<String> happyEndList;
	private ArrayList<String> birthdayList;
	
	/**
	 * Prefixed to resource paths when matching story-clear and my-page URLs in setLocalPush.
	 */
	private String siteUrl;
	
	public LocalPushHelper(Context context)
	{
		this.mContext = context;
		mJoshigeCommonIf = new JsgCommonHelper(mContext);
		mLocalPushSendIf = new AlertSender(mContext);
		// Only a debug_flag value of exactly "1" selects site_test_url; any other value selects
		// site_url.
		if (mContext.getString(R.string.debug_flag).equals("1")) {
			siteUrl = mContext.getString(R.string.site_test_url);
		} else {
			siteUrl = mContext.getString(R.string.site_url);
		}
	}


	// URLのパラメータからスタミナ回復・ストーリークリア・誕生日のいずれかを判定し、
	// 対応するローカルプッシュを設定する。
	public void setLocalPush(String tmp_url)
	{
		//クエリー部分を取得。
		int parame_i = tmp_url.indexOf("?");
		// A URL without "?" schedules nothing; url_tmp keeps the "?" and passes the whole query to
		// get_parameter.
		if (parame_i != -1)
		{
			//[?a=1...]を捕まえた。
			String url_tmp = tmp_url.substring(parame_i);

			// This check searches the full URL for the parameter name and runs before the path
			// checks, so a story-clear URL that carries the parameter is handled as stamina
			// recovery.
			if (-1 != tmp_url.indexOf(mContext.getString(R.string.stamina_recovery_interval_param)))
			{
				setLocalPushRecovery(url_tmp);
			}
			else if (UriWrapper.containsPath(tmp_url, siteUrl + mContext.getString(R.string.story_clear_url)))
			{
				setLocalPushStoryClear(url_tmp);
			}
			else if (UriWrapper.containsPath(tmp_url, siteUrl + mContext.getString(R.string.mypage_url)))
			{
				setLocalPushBirthday(url_tmp);
			}
		}
	}

	//スタミナ回復のローカルプッシュを設定する。回復時間が無い場合はキャンセルする。
	private void setLocalPushRecovery(String url_tmp)
	{
		// Stays 0 when the parameter is missing or not an integer, which leads to the cancel
		// branch. Example: "30" seconds becomes 30000 ms.
		int millisecond = 0;
		String restore_interval = mJoshigeCommonIf.get_parameter(url_tmp, mContext.getString(R.string.stamina_recovery_interval_param));
		if(!restore_interval.equals("")) {
			try
			{
				millisecond = Integer.valueOf(restore_interval) * 1000;
			}
			catch (Exception e){
			}
		}
		if (millisecond > 0) {
			String recoveryMessage = "";
			int heroinId00 = 0;
			try
			{
				// The original-character id parameter is checked before the fes one. If the lists
				// are unloaded or the id is past the list's end, the exception is swallowed, the
				// message stays "" and the push is still scheduled below.
				if ( -1 != url_tmp.indexOf(mContext.getString(R.string.original_chara_id_param)))
				{
					heroinId00 = this.getCharaId(url_tmp, mContext.getString(R.string.original_chara_id_param));
					recoveryMessage = originalRecoveryList.get(heroinId00);
				}
				else if ( -1 != url_tmp.indexOf(mContext.getString(R.string.fes_chara_id_param)))
				{
					heroinId00 = this.getCharaId(url_tmp, mContext.getString(R.string.fes_chara_id_param));
					recoveryMessage = fesRecoveryList.get(heroinId00);
				}
			}
			catch (Exception e){
			}
			// heroinId00 is 0 when no id parameter is found, so the name lookup falls back to
			// entry 0.
			recoveryMessage = recoveryMessage.replace(LocalPushHelper.LOCAL_PUSH_HEROIN_NAME, getHeroinName(url_tmp, heroinId00));
			mLocalPushSendIf.localPushInJava(recoveryMessage, millisecond, LOCAL_PUSH_TYPE_STAMINA_RECOVERY);
		}
		else
		{
			// Only the stamina recovery push is cancelled; story and birthday pushes stay pending.
			mLocalPushSendIf.localPushCancelInJava(LOCAL_PUSH_TYPE_STAMINA_RECOVERY);
		}
	}

	//引数：tmp_url[?act=***...]
	private void setLocalPushStoryClear(String url_tmp)
	{
		// Stays "" unless branch type 2 or 10 finds a message; an empty message means no push is
		// set.
		String story_clear_message = "";

		//ストーリークリア：結末の分岐タイプを取得。
		int storyBranchType = 0;
		try
		{
			// A missing or non-numeric branch type leaves 0, which skips the whole block.
			storyBranchType = Integer.valueOf(mJoshigeCommonIf.get_parameter(url_tmp, mContext.getString(R.string.story_branch_type_param)));
		}
		catch (Exception e)
		{
		}

		//タイプ別にプッシュメッセージを選択。
		if (storyBranchType != 0)
		{
			// Gives 0 when the id is absent, non-numeric or not below the number of heroine names.
			int heroinID00 = this.getCharaId(url_tmp, mContext.getString(R.string.chara_id_param));
			
			// Type 2 reads normalEndList and type 10 reads happyEndList. A failed lookup (lists
			// unloaded, or an id beyond that list) keeps the message empty.
			switch (storyBranchType)
			{
			case STORY_BRANCH_TYPE_NORMAL:
				try
				{
					story_clear_message = normalEndList.get(heroinID00);
				}
				catch (Exception e){
				}
				break;
			case STORY_BRANCH_TYPE_HAPPY:
				try
				{
					story_clear_message = happyEndList.get(heroinID00);
				}
				catch (Exception e){
				}
				break;
                
			default:
				//メッセージが存在しないので空白のままswitch抜ける。
				break;
			}
			
			//メッセージが空の場合セットしない。
			if (!story_clear_message.equals(""))
			{
				story_clear_message = story_clear_message.replace(LocalPushHelper.LOCAL_PUSH_HEROIN_NAME, getHeroinName(url_tmp, heroinID00));
				
				//ストーリークリアローカルプッシュセット。
				mLocalPushSendIf.localPushInJava(story_clear_message, STORY_END_PUSH_TIME, LOCAL_PUSH_TYPE_STORY_CLEAR);
			}
		}
	}

	/**
	 * Schedules the birthday push only in the seven days before 10:00 on the birthday, with a
	 * delay that ends at that moment.
	 */
	private void setLocalPushBirthday(String url_tmp)
	{
		String birthdayStr = mJoshigeCommonIf.get_parameter(url_tmp, mContext.getString(R.string.heroin_birthday_param));
		if (!birthdayStr.equals("")) {
			String heroinBirthdayMessage = "";
			// Characters 4–5 give the month and 6–7 the day, so the value must be at least 8
			// characters long. The month is made zero-based for Calendar. Example: "19990315"
			// gives month 2 (March) and day 15. A shorter or non-numeric value throws out of this
			// method.
			int	birthday_month = Integer.valueOf(birthdayStr.substring(4,6)) - 1 ,birthday_day = Integer.valueOf(birthdayStr.substring(6,8));

			//実行時間
			Date date_now_obj = new Date();
			Calendar date_cal_now = Calendar.getInstance();
			date_cal_now.setTime(date_now_obj);

			//誕生日が過ぎている場合は来年。
			int birthdayYear = date_cal_now.get(Calendar.YEAR) + 1;

			if (birthday_month == date_cal_now.get(Calendar.MONTH))
			{
				if (birthday_day == date_cal_now.get(Calendar.DATE) && date_cal_now.get(Calendar.HOUR_OF_DAY) < LocalPushHelper.BIRTHDAY_PUSH_TIME)
				{
					//誕生日当日でプッシュ時刻前なので、今年。
					birthdayYear = date_cal_now.get(Calendar.YEAR);
				}
				else if (date_cal_now.get(Calendar.DATE) < birthday_day)
				{
					//誕生日より過ぎていないので、今年。
					birthdayYear = date_cal_now.get(Calendar.YEAR);
				}
			}
			else if (date_cal_now.get(Calendar.MONTH) < birthday_month)
			{
				//誕生日より過ぎていないので、今年。
				birthdayYear = date_cal_now.get(Calendar.YEAR);
			}

			Calendar date_cal_birthday = Calendar.getInstance();
			date_cal_birthday.set(birthdayYear, birthday_month, birthday_day, LocalPushHelper.BIRTHDAY_PUSH_TIME, 00, 00);

			Calendar date_cal_leg_date = Calendar.getInstance();
			// Cloning keeps date_cal_birthday unchanged when seven days are subtracted from the
			// copy.
			date_cal_leg_date = (Calendar)date_cal_birthday.clone();
			//指定日だけ引き算
			date_cal_leg_date.add(Calendar.DATE, BIRTHDAY_LEG_DATE);

			//解禁日が今よりも過ぎるか判定
			if (date_cal_now.after(date_cal_leg_date))
			{
				int heroinID00 = getCharaId(url_tmp, mContext.getString(R.string.chara_id_param));
				String heroinName = getHeroinName(url_tmp, heroinID00);
				//set
				int push_time = (int)date_cal_birthday.getTimeInMillis() - (int)date_cal_now.getTimeInMillis();
				try
				{
					// If the lists are unloaded or the id has no entry, the message stays "" and
					// the push is still scheduled with empty text.
					heroinBirthdayMessage = birthdayList.get(heroinID00);
					heroinBirthdayMessage = heroinBirthdayMessage.replace(LocalPushHelper.LOCAL_PUSH_HEROIN_NAME, heroinName);
				}catch (Exception e){}

				mLocalPushSendIf.localPushInJava(heroinBirthdayMessage, push_time, LOCAL_PUSH_TYPE_HAPPY_BIRTHDAY);
			}
		}
	}
	
	//パラメータからキャラIDを取得。無ければ０を返す。
	private int getCharaId(String tmp_url, String param) {
		// Returned whenever the parameter is absent, non-numeric, negative or not below the
		// heroine-name count. An unloaded name list also yields 0, through the caught exception.
		int heroinID00 = 0;
		try
		{
			int charaId = Integer.valueOf(mJoshigeCommonIf.get_parameter(tmp_url, param));
			if (heroinNameList.size() > charaId && charaId >= 0)
			{
				//ヒロイン数の範囲内の場合のみ採用。
				heroinID00 = charaId;
			}
		}
		catch(Exception e) {
		}
		return heroinID00;
	}

	//パラメータからヒロイン名を取得し、無ければメッセージファイルの名前を返す。
	private String getHeroinName(String url_tmp, int heroinID00)
	{
		// A name in the URL wins and is URL-decoded as UTF-8; for example "A+B" becomes "A B".
		String heroinName = mJoshigeCommonIf.get_parameter(url_tmp, mContext.getString(R.string.heroin_name_param));
		if (! heroinName.equals(""))
		{
			try
			{
				heroinName = URLDecoder.decode(heroinName, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
			}
		}

		// With no name in the URL, the file entry for the id is used. An index error gives "you",
		// while an unloaded list or an empty padding entry leaves "".
		if (heroinName.equals("") && null != heroinNameList)
		{
			try
			{
				//取得できない場合「you」に変更。
				heroinName = heroinNameList.get(heroinID00);
			}catch (Exception e){
				heroinName = "you";
			}
		}
		return heroinName;
	}

	//プッシュ通知をキャンセルする
	public void cancelAllLocalPush() {
		//キャンセルするプッシュタイプを設定
		mLocalPushSendIf.localPushCancelInJava(LOCAL_PUSH_TYPE_STAMINA_RECOVERY);
		mLocalPushSendIf.localPushCancelInJava(LOCAL_PUSH_TYPE_STORY_CLEAR);
		mLocalPushSendIf.localPushCancelInJava(LOCAL_PUSH_TYPE_HAPPY_BIRTHDAY);
	}

	//プッシュ通知のマスター設定
	public void setLocalPushNotice(String value) {
		//プッシュ通知の設定をWebviewActivityのstaticに保持
		if (value.equals("1")) {
			// The master switch is process-wide static state on WebviewActivity. Turning it off
			// cancels every local push.
			WebviewActivity.localPushMasterSetting = true;
		}
		else
		{
			//オフの場合、プッシュ通知をキャンセルする
			WebviewActivity.localPushMasterSetting = false;
			cancelAllLocalPush();
		}
	}


	// 設定用メッセージ配列のファイルを読み込む。
	public void localPushMessageFileRead(String localizeMessageFileName)
	{
		// Clearing first means a null heroinNameList after the first read shows that the
		// data-directory file was missing or unreadable.
		heroinNameList = null;
		originalRecoveryList = null;
		fesRecoveryList = null;
		normalEndList = null;
		happyEndList = null;
		birthdayList = null;
		
		//データフォルダのファイルを読み込み。
		messageLineRead(localizeMessageFileName, false);
		
		if (heroinNameList == null)
		{//読み込めなかった場合、assetから読み込む
			// Falls back to the bundled asset of the same name only on that failure. A file that
			// exists but has no heroine-name lines leaves an empty, non-null list, so no fallback
			// happens.
			messageLineRead(localizeMessageFileName, true);
		}
	}

	//▪️言語メッセージファイルから改行コードにより文字列配列にデータを入れる。
	private void messageLineRead(String localizeMessageFileName, boolean isAssetLoad)
	{
		InputStream fis = null;
		try
		{
			// Also stores the app data directory, with a trailing separator, in
			// downloadDireactory; the file is opened there.
			downloadDireactory = mContext.getApplicationInfo().dataDir;
			downloadDireactory = downloadDireactory + File.separator;

			if (!isAssetLoad)
			{
				fis = new FileInputStream(new File(downloadDireactory, localizeMessageFileName));
			}
			else
			{
				fis = mContext.getResources().getAssets().open(localizeMessageFileName);
			}

			// No charset is given, so the platform default is used, which is UTF-8 on Android.
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
				
			//生成。インデックス０開始
			heroinNameList = new ArrayList<String>();
			originalRecoveryList = new ArrayList<String>();
			fesRecoveryList = new ArrayList<String>();
			normalEndList = new ArrayList<String>();
			happyEndList = new ArrayList<String>();
			birthdayList = new ArrayList<String>();

			String array_txt = null;
			int tag_id00;
			String messageLine = br.readLine();
			// One counter is shared by all six lists. It holds the last index written and is reset
			// to -1 only when the target list is still empty, so each list's lines must form one
			// contiguous run in the file.
			int cntNumberStarCreateInstance = -1;
			while (messageLine != null)
			{
				// Lines have the form "<key><n>=<text>", and the text is everything after the
				// first "=". Lines without "=" are skipped, and lines that match no key are
				// ignored.
				int sbuindex = messageLine.indexOf("=");
				array_txt = messageLine.substring(sbuindex + 1);
				if (-1 != sbuindex)
				{
					if (messageLine.startsWith(mContext.getString(R.string.heroin_name)))
					{
						//ヒロイン名表記
						tag_id00 = getMessageNumber(messageLine.replace(mContext.getString(R.string.heroin_name), ""));
									
						if (heroinNameList.isEmpty())
						{
							cntNumberStarCreateInstance = -1;//if文内で回数加算が先のため0。
						}
						while (++cntNumberStarCreateInstance != tag_id00)
						{
							
							//テキストの設定と合わせて、無いものも空白を定義。
							heroinNameList.add(cntNumberStarCreateInstance, "");
						}
						//テキストを入れ込む。
						heroinNameList.add(tag_id00, array_txt);
					}
					else if (messageLine.startsWith(mContext.getString(R.string.original_stamina_recovery)))
					{
				
						//パラメータタグ出し
						tag_id00 = getMessageNumber(messageLine.replace(mContext.getString(R.string.original_stamina_recovery), ""));
				    				
						if (originalRecoveryList.isEmpty())
						{
							cntNumberStarCreateInstance = -1;//if文内で回数加算が先のため0。
						}
						while (++cntNumberStarCreateInstance != tag_id00)
						{
							//添え字回数が添え字番号に達するまで空白のテキストが設定されていく。tag_id00番目に値を入れる。
					    				
							//テキストの設定と合わせて、無いものも空白を定義。
							originalRecoveryList.add(cntNumberStarCreateInstance, "");
						}
					
						//テキストを入れ込む。
						originalRecoveryList.add(tag_id00, array_txt);
					}
					else if (messageLine.startsWith(mContext.getString(R.string.fes_stamina_recovery)))
					{
			    		//パラメータタグ出し
						tag_id00 = getMessageNumber(messageLine.replace(mContext.getString(R.string.fes_stamina_recovery), ""));
										
						if (fesRecoveryList.isEmpty())
						{
							cntNumberStarCreateInstance = -1;//if文内で回数加算が先のため0。
						}
						while (++cntNumberStarCreateInstance != tag_id00)
						{
							//添え字回数が添え字番号に達するまで空白のテキストが設定されていく。tag_id00番目に値を入れる。
							//テキストの設定と合わせて、無いものも空白を定義。
							fesRecoveryList.add(cntNumberStarCreateInstance, "");
						}
						//テキストを入れ込む。
						fesRecoveryList.add(tag_id00, array_txt);
					}
                    else if (messageLine.startsWith(mContext.getString(R.string.normal_end_clear)))
                    {
						//パラメータタグ出し
						tag_id00 = getMessageNumber(messageLine.replace(mContext.getString(R.string.normal_end_clear), ""));
                            
						if (normalEndList.isEmpty())
						{
							cntNumberStarCreateInstance = -1;//if文内で回数加算が先のため0。
						}
						while (++cntNumberStarCreateInstance != tag_id00)
						{
							//添え字回数が添え字番号に達するまで空白のテキストが設定されていく。tag_id00番目に値を入れる。
							//テキストの設定と合わせて、無いものも空白を定義。
							normalEndList.add(cntNumberStarCreateInstance, "");
						}
						//テキストを入れ込む。
						normalEndList.add(tag_id00, array_txt);
                    }
                    else if (messageLine.startsWith(mContext.getString(R.string.happy_end_clear)))
                    {
						//パラメータタグ出し
						tag_id00 = getMessageNumber(messageLine.replace(mContext.getString(R.string.happy_end_clear), ""));
                            
						if (happyEndList.isEmpty())
						{
							cntNumberStarCreateInstance = -1;//if文内で回数加算が先のため0。
						}
						while (++cntNumberStarCreateInstance != tag_id00)
						{

							//添え字回数が添え字番号に達するまで空白のテキストが設定されていく。tag_id00番目に値を入れる。
							//テキストの設定と合わせて、無いものも空白を定義。
							happyEndList.add(cntNumberStarCreateInstance, "");
						}
						//テキストを入れ込む。
						happyEndList.add(tag_id00, array_txt);
					}
                    else if (messageLine.startsWith(mContext.getString(R.string.heroin_birthday)))
                    {
                        //パラメータタグ出し
                        tag_id00 = getMessageNumber(messageLine.replace(mContext.getString(R.string.heroin_birthday), ""));
                        
                        if (birthdayList.isEmpty())
                        {
                            cntNumberStarCreateInstance = -1;//if文内で回数加算が先のため0。
                        }
                        while (++cntNumberStarCreateInstance != tag_id00)
                        {
                            
                            //添え字回数が添え字番号に達するまで空白のテキストが設定されていく。tag_id00番目に値を入れる。
                            //テキストの設定と合わせて、無いものも空白を定義。
                            birthdayList.add(cntNumberStarCreateInstance, "");
                        }
                        //テキストを入れ込む。
                        birthdayList.add(tag_id00, array_txt);
                    }
				}
				messageLine = br.readLine();
			}
				
			//読み込み終えたら閉じる。
			br.close();
		}
		catch (FileNotFoundException e)
		{
			// Either exception nulls all six lists, which triggers the asset fallback in
			// localPushMessageFileRead. Parse errors such as NumberFormatException are not caught
			// here.
			heroinNameList = null;
			originalRecoveryList = null;
			fesRecoveryList = null;
			normalEndList = null;
			happyEndList = null;
            birthdayList = null;
		}
		catch (IOException e)
		{
			heroinNameList = null;
			originalRecoveryList = null;
			fesRecoveryList = null;
			normalEndList = null;
			happyEndList = null;
            birthdayList = null;
		}
		finally
		{
			// Closes the underlying stream on every path, including after br.close() has already
			// closed it on success.
			try { if (fis != null) fis.close(); } catch (IOException e) { }
		}
	}

	//「番号=テキスト」形式から番号を取り出す。番号が無い場合は0。
	private int getMessageNumber(String replace) {
		int number = 0;
		// Receives the line with its key removed: "3=text" gives 3 and "=text" gives 0. A
		// non-numeric number throws NumberFormatException out to the reader.
		if (!replace.substring(0, 1).equals("="))
		{
			String startString = replace.substring(0, replace.indexOf("="));
			if (!startString.equals(""))
			{
				number = Integer.parseInt(startString);
			}
		}
		return number;
	}
	
}
