package com.renralia.joshige.mirror.footer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import net.vvakame.util.jsonpullparser.JsonFormatException;
import net.vvakame.util.jsonpullparser.JsonPullParser;
import net.vvakame.util.jsonpullparser.JsonPullParser.State;
import net.vvakame.util.jsonpullparser.util.JsonUtil;
import net.vvakame.util.jsonpullparser.util.OnJsonObjectAddListener;

/**
 * FooterButtonSettings の JSON パース・出力を行うクラス
 */
public class FooterButtonSettingsGen {

	/**
	 * リストとしてデータのパースを行う。
	 * 
	 * @param src
	 * @return
	 * @throws IOException
	 * @throws JsonFormatException
	 */
	public static List<FooterButtonSettings> getList(String src) throws IOException,
			JsonFormatException {

		return getList(JsonPullParser.newParser(src), null);
	}

	/**
	 * リストとしてデータのパースを行う。
	 * 
	 * @param src
	 * @param listener
	 * @return
	 * @throws IOException
	 * @throws JsonFormatException
	 */
	public static List<FooterButtonSettings> getList(String src, OnJsonObjectAddListener listener)
			throws IOException, JsonFormatException {

		return getList(JsonPullParser.newParser(src), listener);
	}

	/**
	 * リストとしてデータのパースを行う。
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 * @throws JsonFormatException
	 */
	public static List<FooterButtonSettings> getList(InputStream in) throws IOException,
			JsonFormatException {

		return getList(JsonPullParser.newParser(in), null);
	}

	/**
	 * リストとしてデータのパースを行う。
	 * 
	 * @param in
	 * @param listener
	 * @return
	 * @throws IOException
	 * @throws JsonFormatException
	 */
	public static List<FooterButtonSettings> getList(InputStream in, OnJsonObjectAddListener listener)
			throws IOException, JsonFormatException {

		return getList(JsonPullParser.newParser(in), listener);
	}

	/**
	 * リストとしてデータのパースを行う。
	 * 
	 * @param parser
	 * @return
	 * @throws IOException
	 * @throws JsonFormatException
	 */
	public static List<FooterButtonSettings> getList(JsonPullParser parser) throws IOException,
			JsonFormatException {

		return getList(parser, null);
	}

	/**
	 * リストとしてデータのパースを行う。
	 * 
	 * @param parser
	 * @param listener
	 * @return
	 * @throws IOException
	 * @throws JsonFormatException
	 */
	public static List<FooterButtonSettings> getList(JsonPullParser parser, OnJsonObjectAddListener listener)
			throws IOException, JsonFormatException {

		// The list is created up front, but a JSON null returns null rather than this empty list.
		List<FooterButtonSettings> list = new ArrayList<FooterButtonSettings>();

		// その parser instance が指す先の json text が null の場合
		State eventType = parser.getEventType();
		// A JSON null yields null, not an empty list, and the listener still receives onAdd(null).
		if (eventType == State.VALUE_NULL) {
			if (listener != null) {
				listener.onAdd(null);
			}
			return null;// パース処理せずに return
		}

		// Only '[' is accepted. '{' gets a separate message pointing to get() for a single object.
		if (eventType == State.START_ARRAY) {
			// リストをパースする
		} else if (eventType == State.START_HASH) {
			throw new JsonFormatException("not started '['!, Do you want the json hash?");
		} else {
			throw new JsonFormatException("not started '['!");
		}

		// lookAhead only peeks, so get() still reads each element's own '{' or null. A null
		// element adds null to the list.
		while (parser.lookAhead() != State.END_ARRAY) {
			list.add(get(parser, listener));
		}
		// This consumes the closing ']' so the parser sits after the array, ready for any
		// enclosing structure.
		parser.getEventType();// 終了記号の ']' を読み飛ばす

		return list;
	}

	/**
	 * データのパースを行う。
	 * 
	 * @param src
	 * @return
	 * @throws IOException
	 * @throws JsonFormatException
	 */
	public static FooterButtonSettings get(String src) throws IOException, JsonFormatException {

		return get(JsonPullParser.newParser(src), null);
	}

	/**
	 * データのパースを行う。
	 * 
	 * @param src
	 * @param listener
	 * @return
	 * @throws IOException
	 * @throws JsonFormatException
	 */
	public static FooterButtonSettings get(String src, OnJsonObjectAddListener listener) throws IOException,
			JsonFormatException {

		return get(JsonPullParser.newParser(src), listener);
	}

	/**
	 * データのパースを行う。
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 * @throws JsonFormatException
	 */
	public static FooterButtonSettings get(InputStream in) throws IOException, JsonFormatException {

		return get(JsonPullParser.newParser(in), null);
	}

	/**
	 * データのパースを行う。
	 * 
	 * @param in
	 * @param listener
	 * @return
	 * @throws IOException
	 * @throws JsonFormatException
	 */
	public static FooterButtonSettings get(InputStream in, OnJsonObjectAddListener listener)
			throws IOException, JsonFormatException {

		return get(JsonPullParser.newParser(in), listener);
	}

	/**
	 * データのパースを行う。
	 * 
	 * @param parser
	 * @return
	 * @throws IOException
	 * @throws JsonFormatException
	 */
	public static FooterButtonSettings get(JsonPullParser parser) throws IOException,
			JsonFormatException {

		return get(parser, null);
	}

	/**
	 * データのパースを行う。
	 * 
	 * @param parser
	 * @param listener
	 * @return
	 * @throws IOException
	 * @throws IllegalStateException
	 * @throws JsonFormatException
	 */
	public static FooterButtonSettings get(JsonPullParser parser, OnJsonObjectAddListener listener)
			throws IOException, IllegalStateException, JsonFormatException {

		// A JSON null returns null before this object is used.
		FooterButtonSettings obj = new FooterButtonSettings();

		// その parser instance が指す先の json text が null の場合
		State eventType = parser.getEventType();
		if (eventType == State.VALUE_NULL) {
			if (listener != null) {
				listener.onAdd(null);
			}
			return null;// パース処理せずに return
		}

		if (eventType == State.START_HASH) {
			// オブジェクトをパースする
		} else if (eventType == State.START_ARRAY) {
			throw new JsonFormatException("not started '{'! Do you want the json array?");
		} else {
			throw new JsonFormatException("not started '{'!");
		}

		// 終了記号の '}' まで読み進める
		while ((eventType = parser.getEventType()) != State.END_HASH) {
			if (eventType == State.KEY) {
				String key = parser.getValueString();// キーを読み取る

				// When parseValue returns true it has consumed exactly that key's value. Otherwise
				// discardValue skips the value, including any nested structure, so unknown keys
				// are ignored.
				if (parseValue(parser, listener, key, obj)) {
					continue;
				}
				// 読み捨て
				parser.discardValue();
			} else {
				// Any non-key token directly inside the object is rejected.
				throw new JsonFormatException("expect KEY. we got unexpected value. "
						+ eventType);
			}
		}

		// The listener fires only after the object is fully populated. Inside a list it fires once
		// per element, in array order.
		if (listener != null) {
			listener.onAdd(obj);
		}

		return obj;
	}

	/**
	 * キーに対する値をパース・オブジェクトの持つフィールドにセットする。
	 * 
	 * @param parser
	 * @param listener
	 * @param key
	 * @param obj
	 * @return
	 * @throws IOException
	 * @throws JsonFormatException
	 */
	public static boolean parseValue(JsonPullParser parser, OnJsonObjectAddListener listener, String key, FooterButtonSettings obj)
			throws IOException, JsonFormatException {

		// Each branch advances one token onto the value and then reads it. If a key appears twice,
		// the later value wins.
		if ("url".equals(key)) {// フッタURL
			parser.getEventType();// キーに対する値を読み飛ばす

			obj.setUrl(parser.getValueString());

			return true;
		}
		if ("url_info".equals(key)) {// URL情報
			parser.getEventType();// キーに対する値を読み飛ばす

			obj.setUrlInfo(parser.getValueString());

			return true;
		}
		if ("url_type".equals(key)) {// URL種類
			parser.getEventType();// キーに対する値を読み飛ばす

			obj.setUrlType(parser.getValueString());

			return true;
		}
		if ("sort_number".equals(key)) {// 並び順
			parser.getEventType();// キーに対する値を読み飛ばす

			// The long is narrowed to int. For example, 4294967297 (2^32 + 1) becomes 1.
			obj.setSortNumber((int) parser.getValueLong());

			return true;
		}
		if ("file_name".equals(key)) {// この設定が使用するファイル名
			parser.getEventType();// キーに対する値を読み飛ばす

			obj.setFileName(parser.getValueString());

			return true;
		}
		if ("command".equals(key)) {// コマンド
			parser.getEventType();// キーに対する値を読み飛ばす

			obj.setCommand(parser.getValueString());

			return true;
		}
		if ("function".equals(key)) {// ファンクション
			parser.getEventType();// キーに対する値を読み飛ばす

			obj.setFunction(parser.getValueString());

			return true;
		}
		if ("enable_flag".equals(key)) {// 有効フラグ
			parser.getEventType();// キーに対する値を読み飛ばす

			// Same narrowing to int as sort_number.
			obj.setEnableFlag((int) parser.getValueLong());

			return true;
		}
		if ("update_at".equals(key)) {// 更新日
			parser.getEventType();// キーに対する値を読み飛ばす

			obj.setUpdateAt(parser.getValueString());

			return true;
		}
		// false tells get() to discard the value of an unrecognised key.
		return false;
	}

	/**
	 * OutputStream に書き出す。
	 * <ul>
	 * <li>null を 空の配列 "[]" へ変換する。
	 * <li>よって、引数に null を与えることで空の配列を生成することができる。
	 * </ul>
	 * 
	 * @param out
	 * @param src
	 * @throws IOException
	 *             出力に失敗した際に発生
	 */
	public static void encodeList(OutputStream out, List<? extends FooterButtonSettings> src)
			throws IOException {

		// The stream is wrapped in the parser's default charset. The writer is flushed by the
		// encode methods but not closed.
		encodeListNullToBlank(new OutputStreamWriter(out, JsonPullParser.DEFAULT_CHARSET), src);
	}

	/**
	 * Writer に書き出す。
	 * <ul>
	 * <li>null を 空の配列 "[]" へ変換する。
	 * <li>よって、引数に null を与えることで空の配列を生成することができる。
	 * </ul>
	 * 
	 * @param out
	 * @param src
	 * @throws IOException
	 *             出力に失敗した際に発生
	 */
	public static void encodeList(Writer out, List<? extends FooterButtonSettings> src)
			throws IOException {

		encodeListNullToBlank(out, src);
	}

	/**
	 * Writer に書き出す。
	 * <ul>
	 * <li>null を 空の配列 "[]" へ変換する。
	 * <li>よって、引数に null を与えることで空の配列を生成することができる。
	 * </ul>
	 * 
	 * @param out
	 * @param src
	 * @throws IOException
	 *             出力に失敗した際に発生
	 */
	public static void encodeListNullToBlank(Writer out, List<? extends FooterButtonSettings> src)
			throws IOException {

		// A null list is written as "[]", so readers get an empty array instead of JSON null.
		if (src == null) {
			out.write("[]");
			out.flush();
			return;
		}
		encodeListNullToNull(out, src);
	}

	/**
	 * Writer に書き出す。
	 * <ul>
	 * <li>null を "null" へ変換する。
	 * </ul>
	 * 
	 * @param out
	 * @param src
	 * @throws IOException
	 *             出力に失敗した際に発生
	 */
	public static void encodeListNullToNull(Writer out, List<? extends FooterButtonSettings> src)
			throws IOException {

		// In this variant a null list is written as the literal null.
		if (src == null) {
			out.write("null");
			out.flush();
			return;
		}

		JsonUtil.startArray(out);
		// Separators go only between elements. Three elements get two separators and no trailing
		// comma.
		for (int i = 0, l = src.size(); i < l; i++) {
			FooterButtonSettings obj = src.get(i);

			// Null elements are written as null inside the array, and get() reads them back as
			// null entries.
			encodeNullToNull(out, obj);

			if (i + 1 < l) {
				JsonUtil.addSeparator(out);
			}
		}
		JsonUtil.endArray(out);
		out.flush();

	}

	/**
	 * OutputStream に書き出す。
	 * <ul>
	 * <li>null を 空のオブジェクト "{}" へ変換する。
	 * <li>よって、引数に null を与えることで空のオブジェクトを生成することができる。
	 * </ul>
	 * 
	 * @param out
	 * @param src
	 * @throws IOException
	 *             出力に失敗した際に発生
	 */
	public static void encode(OutputStream out, FooterButtonSettings src)
			throws IOException {

		encodeNullToBlank(new OutputStreamWriter(out, JsonPullParser.DEFAULT_CHARSET), src);
	}

	/**
	 * Writer に書き出す。
	 * <ul>
	 * <li>null を 空のオブジェクト "{}" へ変換する。
	 * <li>よって、引数に null を与えることで空のオブジェクトを生成することができる。
	 * </ul>
	 * 
	 * @param out
	 * @param src
	 * @throws IOException
	 *             出力に失敗した際に発生
	 */
	public static void encode(Writer out, FooterButtonSettings src)
			throws IOException {

		encodeNullToBlank(out, src);
	}

	/**
	 * Writer に書き出す。
	 * <ul>
	 * <li>null を 空のオブジェクト "{}" へ変換する。
	 * <li>よって、引数に null を与えることで空のオブジェクトを生成することができる。
	 * </ul>
	 * 
	 * @param out
	 * @param src
	 * @throws IOException
	 *             出力に失敗した際に発生
	 */
	public static void encodeNullToBlank(Writer out, FooterButtonSettings src)
			throws IOException {

		if (src == null) {
			out.write("{}");
			out.flush();
			return;
		}
		encodeNullToNull(out, src);
	}

	/**
	 * Writer に書き出す。
	 * <ul>
	 * <li>null を "null" へ変換する。
	 * </ul>
	 * 
	 * @param out
	 * @param src
	 * @throws IOException
	 *             出力に失敗した際に発生
	 */
	public static void encodeNullToNull(Writer out, FooterButtonSettings src)
			throws IOException {

		// There is no flush here. The list encoder flushes once after ']', and encodeNullToBlank's
		// callers rely on the non-null path to flush.
		if (src == null) {
			out.write("null");
			return;
		}

		JsonUtil.startHash(out);
		encodeValue(out, src);
		JsonUtil.endHash(out);
		out.flush();
	}

	/**
	 * Writes the same nine keys that parseValue reads, in a fixed order, so encoded output can be
	 * read back by get(). Always returns true.
	 */
	public static boolean encodeValue(Writer out, FooterButtonSettings src)
			throws IOException {

		JsonUtil.putKey(out, "url");// フッタURL
		JsonUtil.put(out, src.getUrl());
		JsonUtil.addSeparator(out);
		JsonUtil.putKey(out, "url_info");// URL情報
		JsonUtil.put(out, src.getUrlInfo());
		JsonUtil.addSeparator(out);
		JsonUtil.putKey(out, "url_type");// URL種類
		JsonUtil.put(out, src.getUrlType());
		JsonUtil.addSeparator(out);
		JsonUtil.putKey(out, "sort_number");// 並び順
		JsonUtil.put(out, src.getSortNumber());
		JsonUtil.addSeparator(out);
		JsonUtil.putKey(out, "file_name");// この設定が使用するファイル名
		JsonUtil.put(out, src.getFileName());
		JsonUtil.addSeparator(out);
		JsonUtil.putKey(out, "command");// コマンド
		JsonUtil.put(out, src.getCommand());
		JsonUtil.addSeparator(out);
		JsonUtil.putKey(out, "function");// ファンクション
		JsonUtil.put(out, src.getFunction());
		JsonUtil.addSeparator(out);
		JsonUtil.putKey(out, "enable_flag");// 有効フラグ
		JsonUtil.put(out, src.getEnableFlag());
		JsonUtil.addSeparator(out);
		// The last pair has no separator because endHash follows directly.
		JsonUtil.putKey(out, "update_at");// 更新日
		JsonUtil.put(out, src.getUpdateAt());

		return true;
	}
}
