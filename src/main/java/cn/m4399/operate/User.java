/*
 * Immutable, serializable account record made of uid, name, nick and state, with all four fields
 * set only by the constructor.
 */
package cn.m4399.operate;

import java.io.Serializable;

/**
 * The account as the game sees it, handed to the game's listeners.
 */
public class User implements Serializable {
	private final String uid;
	private final String name;
	private final String nick;
	private final String state;

	public User(String uid, String name, String nick, String state) {
		this.uid = uid;
		this.name = name;
		this.nick = nick;
		this.state = state;
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getNick() {
		return nick;
	}

	public String getState() {
		return state;
	}

	@Override
	public String toString() {
		// state is left out of the text form; only uid, name and nick appear.
		return "User{uid='" + uid + "', name='" + name + "', nick='" + nick + "'}";
	}
}
