/*
 * Serializable alarm payload carrying a notification's type key, scheduled time and text.
 */
package jp.telnevan.alice;

import java.io.Serializable;

public class NotificationInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	public String type;
	public long time;
	public String title;
}
