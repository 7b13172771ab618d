/*
 * Keeps one user's order records in a local SQLite table whose columns are all text except the
 * delivery state. save replaces a record keyed by user and creation time, getRecords reads back
 * those inside the lifetime window, and refresh matches the server's history against them by pay
 * id. The database methods that take this object's lock include getRecords and save, which
 * refresh's callback calls.
 */
package cn.m4399.operate.recharge.order.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OperateSdk;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.Order;
import cn.m4399.operate.PayContext;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * The user's orders of the last lifetime hours, kept in a local database; a refresh takes each order's state
 * from the server's order history.
 */
public class OrderHistory {
	static final String URL = "https://pay.example/sdk_pay_notify.php";
	private static final String TABLE = "orders";
	/**
	 * The order must match OrderRecord.toValues, since save pairs names with values by index.
	 */
	private static final String[] COLUMNS = {"userId", "userName", "serverId", "gameName", "gameUnion", "money",
		"commodity", "mark", "passThrough", "supportExcess", "channelId", "payable", "payId", "couponId",
		"couponName", "couponAmount", "createAt", "status"};

	private final String uid;
	private final long lifetimeMillis;
	private final SQLiteOpenHelper db;

	public interface RefreshListener {
		void onRefreshed(int count);
	}

	public OrderHistory(String uid, int lifetimeHours) {
		this.uid = uid;
		// A lifetime of 24 hours gives 24 * 3600 * 1000 = 86,400,000 ms.
		this.lifetimeMillis = lifetimeHours * 3600 * 1000L;
		this.db = new SQLiteOpenHelper(OperateSdk.getContext(), "m4399_pay_orders.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (");
				for (String column : COLUMNS) sql.append(column).append(" TEXT, ");
				// Each name in COLUMNS becomes a TEXT column; only deliverState is an integer,
				// with a default of 0.
				db.execSQL(sql.append("deliverState INTEGER DEFAULT 0)").toString());
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public synchronized void add(PayContext payContext) {
		save(OrderRecord.fromPayContext(payContext));
	}

	/**
	 * Behaves the same as add: the record overwrites the stored one that has the same creation
	 * time.
	 */
	public void update(PayContext payContext) {
		add(payContext);
	}

	/**
	 * A cancelled order: its records turn to status 1.
	 */
	public synchronized void update(Order order) {
		ContentValues values = new ContentValues();
		values.put("status", 1);
		// Matches by this history's uid and the order's mark, so every record carrying that mark
		// changes.
		db.getWritableDatabase().update(TABLE, values, "userId = ? AND mark = ?",
			new String[]{uid, order.mark()});
	}

	/**
	 * Writes the record over the one of the same creation time.
	 */
	synchronized void save(OrderRecord record) {
		ContentValues values = new ContentValues();
		Object[] row = record.toValues();
		// Values are stored as their string forms, and nulls stay null.
		for (int i = 0; i < COLUMNS.length; i++) values.put(COLUMNS[i], row[i] == null ? null : String.valueOf(row[i]));
		values.put("deliverState", record.deliverState);
		SQLiteDatabase w = db.getWritableDatabase();
		// Deleting and then inserting keeps one row per user and creation time, so a record saved
		// twice leaves a single row.
		w.delete(TABLE, "userId = ? AND createAt = ?", new String[]{record.userId, record.createAt});
		w.insert(TABLE, null, values);
	}

	/**
	 * The user's records of the lifetime, newest first.
	 */
	public synchronized OrderRecord[] getRecords() {
		// With a 24-hour lifetime, only records created in the last 86,400,000 ms are returned.
		String since = String.valueOf(System.currentTimeMillis() - lifetimeMillis);
		List<OrderRecord> records = new ArrayList<>();
		// The casts compare numbers rather than text; as text, "999" would sort above "1000" in
		// this descending order.
		Cursor cursor = db.getReadableDatabase().query(TABLE, null,
			"userId = ? AND CAST(createAt AS INTEGER) >= CAST(? AS INTEGER)", new String[]{uid, since},
			null, null, "CAST(createAt AS INTEGER) DESC");
		try {
			while (cursor.moveToNext()) records.add(OrderRecord.fromCursor(cursor));
		} finally {
			cursor.close();
		}
		return records.toArray(new OrderRecord[0]);
	}

	/**
	 * Asks the server for the user's orders, stores the state of each local record found there, then tells the
	 * listener how many were found.
	 */
	public void refresh(final RefreshListener listener) {
		AccountData account = SdkContext.getInstance().getAccount();
		Map<String, String> params = new HashMap<>();
		params.put("ac", "history");
		params.put("uid", uid);
		// The account's access token goes with the request as the token parameter.
		params.put("token", account.accessToken);
		HttpRequest.create().url(URL).params(params).execute(JsonResult.class, new ResultCallback<JsonResult>() {
			@Override
			public void onResult(OperationResult<JsonResult> result) {
				int count = 0;
				// A failed request leaves orders null, so the loop is skipped and the listener
				// gets 0.
				JSONArray orders = result.isSuccess() ? result.getData().getData().optJSONArray("orders") : null;
				for (int i = 0; orders != null && i < orders.length(); i++) {
					JSONObject order = orders.optJSONObject(i);
					// The window is read again for each server order, so each pass sees the
					// records saved before it.
					for (OrderRecord record : getRecords()) {
						if (record.payId.equals(order.optString("order"))) {
							// A server order_stat of "1" sets the record's status to 0; any other
							// value keeps it.
							record.status = "1".equals(order.optString("order_stat")) ? 0 : record.status;
							save(record);
							// Counts every matching local record saved, so two local records with
							// the same pay id count twice.
							count++;
						}
					}
				}
				listener.onRefreshed(count);
			}
		});
	}
}
