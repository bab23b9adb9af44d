/*
 * Turns a mailto: URL into an ACTION_SENDTO intent, taking subject and body out of its query.
 * checkMailUrl is the matching prefix test; startMail does nothing for a URL that does not start
 * with "mailto:".
 */
package com.renralia.joshige.mirror.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MailHelper {
	Context mContext;
	public static final String MAIL_REQUEST = "mailto:"; 
	public static final String MAIL_PARAM_SUBJECT = "subject="; 
	public static final String MAIL_PARAM_BODY = "body="; 
	/* 
	 *コンストラクタ
	 */
	public MailHelper(Context context) {
		this.mContext = context;
	}

	public boolean checkMailUrl(String url) {
		boolean isMailUrl = false;
		if (url.startsWith(MAIL_REQUEST))
		{
			isMailUrl = true;
		}
		return isMailUrl;
	}
	/*
	 *受け取ったアドレス等の情報を元にメールを起動
	 */
	public void startMail(String url)
	{
		String subject = "";
		String body = "";
		if (url.startsWith(MAIL_REQUEST))
		{
			// Example: "mailto:x?subject=Hi&body=Yo" gives the URI "mailto:x", subject "Hi" and
			// body "Yo". Values are passed on as written, with no URL-decoding.
			int i = url.indexOf('?');
			if (-1 != i)
			{
				String mailAddress = url.substring(0, url.indexOf('?'));
				String params = url.substring(url.indexOf('?') + 1);
				if (-1 != params.indexOf('&'))
				{
					//subject, bodyが与えられている。順不同
					String[] paramPairs = params.split("&");
					// Pairs other than subject= and body= are ignored, and a later duplicate
					// overwrites an earlier one.
					for (int j = 0; j < paramPairs.length; j++)
					{
						if (paramPairs[j].startsWith(MAIL_PARAM_SUBJECT))
						{
							subject = paramPairs[j].substring(MAIL_PARAM_SUBJECT.length());
						}
						else if (paramPairs[j].startsWith(MAIL_PARAM_BODY))
						{
							body = paramPairs[j].substring(MAIL_PARAM_BODY.length());
						}
					}
				}
				else
				{
					//paramsにはsubjectかbodyのどちらかが設定されている
					if (params.startsWith(MAIL_PARAM_SUBJECT))
					{
						subject = params.substring(MAIL_PARAM_SUBJECT.length());
					}
					else if (params.startsWith(MAIL_PARAM_BODY))
					{
						body = params.substring(MAIL_PARAM_BODY.length());
					}
				}
				url = mailAddress;
			}
			else
			{
				//subject, body無し
				//mailto:の後にメールアドレスが続くので
				//そのまま使用する
			}
			Uri uri = Uri.parse(url);
			// Without a query both extras are "" and the original mailto: URL is used as the URI.
			Intent intent = new Intent(Intent.ACTION_SENDTO,uri);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, body);
			mContext.startActivity(intent);
		}
	}
}
