/*
 * Background service that posts one notification on each start, showing a randomly chosen
 * character message, and then stops itself. The last entry of the message table is time-limited.
 * It stays in the random pool only while the moment one day from now is still before a fixed
 * expiry. Tapping the notification reopens the app at the splash screen, and auto-cancel removes
 * the notification once it is tapped.
 */
package jp.zalnelix.koiryu;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class NotificationService extends Service {

    private static final String[] NOTIFICATION_MESSAGES = {
        "黒崎マヒロ(｀ω´)おーい。メス豚元気か？",
        "黒崎マヒロ:お前今日来ないの？",
        "酒井ミツキ(｡・・｡)お前が来ないと落ち着かねぇ",
        "酒井ミツキ(｡-_-｡)逢いたいとか、俺から言わせてんじゃねーよ",
        "九条タケマサ(　´艸｀)そろそろ九条さんに逢いたくなってきただろう",
        "九条タケマサ(　´艸｀)九条さんの魅力が止まらなくてなんだかすまんな",
        "遠海ジュンジ(〃ω〃)逢いたいな…。今から来れない？",
        "遠海ジュンジ:今夜、時間ある？",
        "一色ヒヨリ(´・ω・)ねぇヒヨリの相手してー",
        "一色ヒヨリ＼(＾o＾)／九条さんとケンカした。",
        "一色ヒヨリ☆今ならアンケートに答えてアイテムが貰えるよ｡+ﾟ・(ﾉωヽ)・ﾟ+｡"
    };
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This starts as the full table size, and lowering it by one removes the final,
        // time-limited entry from the draw.
        int messagePattern = NOTIFICATION_MESSAGES.length; // 選択対象のメッセージ数（最後のメッセージは期間限定）
        Date fireDate = new Date(System.currentTimeMillis() + (24 * 60 * 60 * 1000)); // 一日後の日時
        try {
            Date specialMessageExpireDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).parse("2016/04/30 23:59:59");
            // 期限を過ぎていれば期間限定メッセージを除外する
            if(fireDate.compareTo(specialMessageExpireDate) > 0) {
                // For example, with 11 messages the count becomes 10, so nextInt yields 0 to 9 and
                // the last message can never be picked.
                messagePattern--;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // If the expiry string can't be parsed, the limited message is left out as if it had
            // expired.
            messagePattern--;
        }

        Random random = new Random();
        String message = NOTIFICATION_MESSAGES[random.nextInt(messagePattern)];

        //通知をクリックした時に起動するアクティビティを指定
        Intent activityIntent = new Intent(this, DevLogoActivity.class);
        // FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_ONE_SHOT);

        //通知の生成処理
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(getText(R.string.app_name));
        builder.setContentText(message);
        builder.setTicker(message);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);

        //通知の表示
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // Because the id is always 1, each new notification replaces the previous one instead of
        // stacking.
        manager.notify(1, builder.build());
        // stopSelf(startId) stops the service only if no newer start request has arrived since
        // this one.
        stopSelf(startId);

        return super.onStartCommand(intent, flags, startId);
    }
}
