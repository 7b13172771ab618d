/*
 * Holds the logged-in account built from the platform's OAuth JSON answers, and acts as its own
 * response handler. validate decides whether an answer is accepted, and fromJson then copies its
 * fields in. Each field keeps its current value when the answer lacks the key, so a later partial
 * answer updates the account without clearing it. getUser turns the account into the User the game
 * sees.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.Serializable;

import cn.m4399.operate.support.network.JsonResponseHandler;

/**
 * The logged-in account as the platform's OAuth answers describe it. An empty instance stands for
 * "nobody logged in" and is not valid.
 */
public class AccountData implements Serializable, JsonResponseHandler {
	public String uid = "";
	public String state = "";
	public String accessToken = "";
	public String username = "";
	public String nickname = "";
	public String avatar = "";
	public String serverId = "";
	public String greeting = "";
	public int userType;
	public int accountType;
	public int vipLevel;
	/**
	 * Starts as true, so an account counts as activated until an answer sends an activated value
	 * other than 1.
	 */
	public boolean activated = true;
	public int idCardState;
	public boolean idCheckedReal;
	public boolean idCardEditable;
	public int validateState;

	public boolean isValid() {
		return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
	}

	@Override
	public boolean validate(int httpCode, JSONObject json) {
		int code = json == null ? 0 : json.optInt("code");
		// Only HTTP 200 with a body code of 100 or 200 passes. A null body reads as code 0 and
		// fails, and HTTP 200 with code 201 is refused too.
		return httpCode == 200 && (code == 100 || code == 200);
	}

	@Override
	public void fromJson(JSONObject json) {
		uid = json.optString("uid", uid);
		state = json.optString("state", state);
		accessToken = json.optString("access_token", accessToken);
		username = json.optString("username", username);
		nickname = json.optString("nick", nickname);
		avatar = json.optString("avatar", avatar);
		serverId = json.optString("server_id", serverId);
		greeting = json.optString("hello", greeting);
		userType = json.optInt("user_type", userType);
		accountType = json.optInt("account_type", accountType);
		vipLevel = json.optInt("vip_level", vipLevel);
		// The server sends flags as integers and only 1 means true, so 2 reads as false. The
		// fallback turns the current boolean into 1 or 0, so a missing key keeps the current flag.
		activated = json.optInt("activated", activated ? 1 : 0) == 1;
		// The ID-card fields are set through the public updateIdCard setter rather than one by
		// one.
		updateIdCard(json.optInt("idcard_state", idCardState), json.optInt("idcard_checked_real", idCheckedReal ? 1 : 0) == 1,
				json.optInt("idcard_editable", idCardEditable ? 1 : 0) == 1, json.optInt("validate_state", validateState));
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public void updateIdCard(int idCardState, boolean idCheckedReal, boolean idCardEditable, int validateState) {
		this.idCardState = idCardState;
		this.idCheckedReal = idCheckedReal;
		this.idCardEditable = idCardEditable;
		this.validateState = validateState;
	}

	/**
	 * The game's view of this account.
	 */
	public User getUser() {
		return new User(uid, username, nickname, state);
	}

	@Override
	public String toString() {
		return "AccountData{uid='" + uid + "', username='" + username + "', nickname='" + nickname + "', userType=" + userType + ", activated=" + activated + '}';
	}
}
