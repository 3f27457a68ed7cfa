/*
 * Schedules local reminder notifications with AlarmManager and shows them when the alarms fire.
 * The static regist methods build a NotificationInfo, wrap it in an intent aimed back at this
 * service and set an RTC wakeup alarm. When an alarm fires, onHandleIntent reads the info back,
 * skips gold reminders between 0:00 and 7:00, and posts a notification that opens AppActivity.
 * Every static entry point uses AliceApplication.sContext, so it needs the application to have
 * been constructed.
 */
package jp.telnevan.alice;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;

public class NotificationService extends IntentService {

	public NotificationService(String name) {
		super(name);
	}
	public NotificationService() {
		super("NotificationService");
	}

	private static final String EXTRA_INFO = "info";

	private static final String PUSH_TYPE_GOLD = "gold";
	private static final String PUSH_TYPE_OPEN = "open";
	private static final String PUSH_TYPE_BONUS = "bonus";

	static public void registGold(int time){
		NotificationInfo info = new NotificationInfo();
		// Putting the hour count in the type gives each delay its own alarm. For example, 3
		// becomes "gold3" and fires 10,800,000 ms from now.
		info.type = PUSH_TYPE_GOLD + time;
		info.title = "仲間がゴールドを稼いでくれているよ♪さっそく回収しに行こう！";
		info.time = System.currentTimeMillis() + (60*60*1000L * time);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(info.time);

		regist(info, calendar);
	}

	/**
	 * time is in seconds; for example 90 schedules the alarm 90,000 ms ahead, computed in long
	 * arithmetic.
	 */
	static public void registOpen(long time){
		NotificationInfo info = new NotificationInfo();
		info.type = PUSH_TYPE_OPEN;
		info.title = "新しい仲間が開放できそうだよ！";
		info.time = System.currentTimeMillis() + (1000 * time);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(info.time);

		regist(info, calendar);
	}

	static public void registBonus(){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		// This gives the next local midnight.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		NotificationInfo info = new NotificationInfo();
		info.type = PUSH_TYPE_BONUS;
		info.title = "1日1回のボーナスが受け取れる状態になったよ♪";
		info.time = calendar.getTimeInMillis();

		regist(info, calendar);
	}

	static private void regist(NotificationInfo notificationInfo, Calendar calendar){
		Intent i = createIntent(notificationInfo);
		// The intent's MIME type is its only distinguishing field, so one pending intent and one
		// alarm exist per type; registering the same type again updates the extras, and set
		// replaces the earlier alarm.
		PendingIntent pendingIntent = PendingIntent.getService(AliceApplication.sContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) AliceApplication.sContext.getSystemService(Context.ALARM_SERVICE);

		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}

	static public void cancelAll(){
		AlarmManager am = (AlarmManager) AliceApplication.sContext.getSystemService(Context.ALARM_SERVICE);
		// Rebuilds intents for gold2, gold4 up to gold24, then open and bonus; cancel matches by
		// intent type and class, not by the extras.
		for(int i=1;i<=12;i++){
			NotificationInfo info = new NotificationInfo();
			info.type = PUSH_TYPE_GOLD + i * 2;
			try{
				am.cancel(PendingIntent.getService(AliceApplication.sContext, 0, createIntent(info), PendingIntent.FLAG_UPDATE_CURRENT));
			}catch(Exception e){
			}
		}

		try{
			NotificationInfo info = new NotificationInfo();
			info.type = PUSH_TYPE_OPEN;
			am.cancel(PendingIntent.getService(AliceApplication.sContext, 0, createIntent(info), PendingIntent.FLAG_UPDATE_CURRENT));
		}catch(Exception e){
		}

		try{
			NotificationInfo info = new NotificationInfo();
			info.type = PUSH_TYPE_BONUS;
			am.cancel(PendingIntent.getService(AliceApplication.sContext, 0, createIntent(info), PendingIntent.FLAG_UPDATE_CURRENT));
		}catch(Exception e){
		}
	}

	static private final Intent createIntent(NotificationInfo info){
		Intent i = new Intent(AliceApplication.sContext, NotificationService.class);
		// The type takes part in intent matching while extras do not, which is what keeps alarms
		// of different types apart.
		i.setType(info.type);
		i.putExtra(EXTRA_INFO, info);
		return i;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("", "onHandleIntent");

		NotificationInfo info = (NotificationInfo)intent.getSerializableExtra(EXTRA_INFO);
		Log.d("", "type:" + info.type);


		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		// Packs the clock into HHMM, so 6:45 becomes 645 and 7:00 becomes 700; both fall inside
		// the quiet range, while 7:01 (701) does not.
		int time = hour * 100 + minute;

		// 0:00から7:00の間は、ゴールドに関するプッシュを送信しない
		if( ! (info.type != null && info.type.startsWith(PUSH_TYPE_GOLD) && (0 <= time && 700 >= time))){
			Intent i = new Intent(this, AppActivity.class);
			PendingIntent pi = PendingIntent.getActivity(this,
					0,
					i,
					PendingIntent.FLAG_UPDATE_CURRENT
					);


			NotificationCompat.Builder builder  = new NotificationCompat.Builder(this);
			// Shows the scheduled time rather than the delivery time.
			builder.setWhen(info.time);
			builder.setContentIntent(pi);
			builder.setContentTitle("殺アリ");
			builder.setContentText(info.title);
			builder.setSmallIcon(R.drawable.icon);
			builder.setAutoCancel(true);

			NotificationManager m = (NotificationManager) AliceApplication.sContext.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = builder.build();
			notification.icon = R.drawable.icon;
			// Notificationを表示する
			m.notify(getNotificationId(), notification);
		}

	}

	/**
	 * Cycles ids 1 to 3, so at most three of these notifications stay distinct and a fourth reuses
	 * the oldest id and replaces it; for example a stored 3 resets to 0, becomes 1, and returns
	 * 101.
	 */
	static private final int getNotificationId(){
		SharedPreferences pref = AliceApplication.sContext.getSharedPreferences("alice", MODE_PRIVATE);
		int lastId = pref.getInt("notification_id", 0);
		if(lastId > 2){
			lastId = 0;
		}
		lastId++;
		pref.edit().putInt("notification_id", lastId).apply();
		return lastId + 100;
	}

}
