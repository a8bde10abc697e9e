/*
 * Builds the localized title and multi-line body of a brushing-habit report from accumulated
 * totals. getFeedbackString derives per-day and per-brushing averages, grades two of them through
 * the private status helpers, and picks an overall verdict pair from fixed thresholds. It then
 * formats five parts in the branch chosen by the default locale's language. Status labels,
 * verdicts and the recommendation come from Android string resources through the passed Context.
 * The class keeps no state beyond its single instance.
 */
package com.valvovan.mom_brush.rolling.advanced.common;

import android.annotation.SuppressLint;
import android.content.Context;

import com.valvovan.mom_brush.rolling.advanced.R;

import java.util.Locale;

public class ScreeningRule {
	public final static boolean DEBUG = true;
	public final static String TAG = "ScreeningRule";

	private static ScreeningRule m_instance = null;
	/**
	 * Creates the one instance on the first call and returns that same object afterwards; the
	 * private constructor blocks any other construction.
	 */
	public static ScreeningRule getInstance() {
		if (m_instance == null)
			m_instance = new ScreeningRule();
		return m_instance;
	}
	
	private ScreeningRule() { 
	}
	
	// feedback title
	public String getFeedbackTitleString(Context context, String nickname) {
		String strTitle = "";
		
		// Only the language code is compared, so the region is ignored; any language other than
		// ko, fr, zh or de gets the English title.
		Locale l = Locale.getDefault();

		if (l.getLanguage().equalsIgnoreCase("ko")) {
			strTitle = String.format("%s님의 칫솔질 습관 분석 결과", nickname);
		}
		else if (l.getLanguage().equalsIgnoreCase("fr")) {
			strTitle = String.format("Le résultat d’analyse des habitudes de brossage des dents de %s", nickname);
		}
		else if (l.getLanguage().equalsIgnoreCase("zh")) {
			strTitle = String.format("%s000的刷牙习惯分析结果", nickname);
		}
		else if (l.getLanguage().equalsIgnoreCase("de")) {
			strTitle = String.format("Analyse der Putzgewohnheiten von %s", nickname);
		}
		else {
			strTitle = String.format("The analysis result of tooth brushing habits of %s", nickname);
		}

		return strTitle;
	}

	/**
	 * DefaultLocale is suppressed because each String.format below uses the device default locale,
	 * so %.1f prints that locale's decimal separator, e.g. 2,5 rather than 2.5 in French or
	 * German.
	 */
	@SuppressLint("DefaultLocale")
	public String getFeedbackString(Context context, String nickname,
			int avgGrade, int totalPoint, long totalDuration,
			int totalBrushingTime, int totalBrushingDay, 
			int totalBrushingTimes, int totalBrushingPart) {

		String strFeedback = "";
		
		// Brushings per day stay 0 when no day is recorded, which avoids dividing by zero; 14
		// brushings over 7 days give 2.0.
		float averageDailyBrushingTimes = 0;
		if (totalBrushingDay > 0) {
			averageDailyBrushingTimes = (float)totalBrushingTimes / (float)totalBrushingDay;
		}
		
		float brushingTime = 0;
		float brushingPart = 0;
		// Both per-brushing averages stay 0 with no recorded brushing. The division by 60000 turns
		// the millisecond total into minutes per brushing: 2,520,000 over 14 brushings gives 3.0
		// minutes, and 56 parts over 14 give 4.0 parts.
		if (totalBrushingTimes > 0) {
			brushingTime = (float)totalBrushingTime / (float)totalBrushingTimes / 60000.0f;
			brushingPart = (float)totalBrushingPart / (float)totalBrushingTimes;
		}

		String strAppName = context.getString(R.string.app_name);
		
		String strBrushingCountStatus = getBrushingCountStatusString(context, averageDailyBrushingTimes);
		String strBrushingTimeStatus = getBrushingTimeStatusString(context, brushingTime);
		
		// The in-range flags use the same [2, 4) interval that the status helpers label normal, so
		// exactly 4.0 already counts as out of range.
		boolean bBrushingTimes = false;
		if (averageDailyBrushingTimes >= 2.0f && averageDailyBrushingTimes < 4.0f)
			bBrushingTimes = true;
			
		boolean bBrushingTime = false;
		if (brushingTime >= 2.0f && brushingTime < 4.0f)
			bBrushingTime = true;
		
		// The verdict checks below run in order, and each later match overwrites the earlier pair;
		// the first check only reassigns these defaults. Fewer than 3 days always yields bad/mid.
		// With 3 or more days and neither average in range, worst/bad stays. With 3 or more days
		// and at least one in range, the pair is good/good. With 5 or more days and both in range,
		// it is very good/good. Example: 7 days, 2.0 per day and 3.0 minutes match the last check.
		String strTotalFeedback = context.getString(R.string.feedback_total_worst);
		String strFinalFeedback = context.getString(R.string.feedback_final_bad);
		
		if ((totalBrushingDay < 3) && (!bBrushingTimes || !bBrushingTime)) {
			strTotalFeedback = context.getString(R.string.feedback_total_worst);
			strFinalFeedback = context.getString(R.string.feedback_final_bad);
		}
		
		// Matches every history under 3 days whatever the averages, plus longer ones with an
		// average in range, which the next two checks then override.
		if ((totalBrushingDay < 3) || bBrushingTimes || bBrushingTime) {
			strTotalFeedback = context.getString(R.string.feedback_total_bad);
			strFinalFeedback = context.getString(R.string.feedback_final_mid);
		}
		
		if ((totalBrushingDay >= 3) && (bBrushingTimes || bBrushingTime)) {
			strTotalFeedback = context.getString(R.string.feedback_total_good);
			strFinalFeedback = context.getString(R.string.feedback_final_good);
		}
		
		// Both averages must be in range: 5 days at 2.0 per day but 4.5 minutes stays at the good
		// verdict from the check above.
		if ((totalBrushingDay >= 5) && bBrushingTimes && bBrushingTime) {
			strTotalFeedback = context.getString(R.string.feedback_total_very_good);
			strFinalFeedback = context.getString(R.string.feedback_final_good);
		}
		
		// The body language is checked again here, apart from the title. Not every branch uses
		// every argument: fr omits parts, and de and zh omit the day count.
		Locale l = Locale.getDefault();

		// Each branch joins five parts with newlines and leaves an empty line before the final
		// verdict. Parts 3 to 5 are the resource recommendation and the verdicts chosen above, so
		// only the frames around them differ by language.
		if (l.getLanguage().equalsIgnoreCase("ko")) {
			// feedback - 1
			strFeedback = String.format(" %s님은 최근 %d일간 일 평균 %.1f회, 1회 평균 %.1f분, 평균 %.1f 부위를 %s 앱과 함께 칫솔질 하셨습니다.",
										nickname, totalBrushingDay, averageDailyBrushingTimes, brushingTime, brushingPart, strAppName);
			// feedback - 2
			strFeedback += String.format("\n %s님의 일 평균 칫솔질 횟수는 %s, 1회 평균 칫솔질 시간은 %s", 
											nickname, strBrushingCountStatus, strBrushingTimeStatus);	
			// feedback - 3
			strFeedback += "\n" + context.getString(R.string.feedback_recommend);	
			// feedback - 4
			strFeedback += String.format("\n %s님의 칫솔질 습관은 %s", nickname, strTotalFeedback);	
			// feedback - 5
			strFeedback += "\n\n" + strFinalFeedback;
		} 
		else if (l.getLanguage().equalsIgnoreCase("fr")) {
			// feedback - 1
			strFeedback = String.format("Récemment, %s s’est brossé les dents %.1f fois sur %d jour(s), en moyenne %.1f minutes à chaque brossage et ce, à l’aide de l’application.",
										nickname, averageDailyBrushingTimes, totalBrushingDay, brushingTime);
			// feedback - 2
			strFeedback += String.format("\nEn moyenne, le nombre de brossages par jour est %s et la durée de brossage est %s.", 
											strBrushingCountStatus, strBrushingTimeStatus);	
			// feedback - 3
			strFeedback += "\n" + context.getString(R.string.feedback_recommend);	
			// feedback - 4
			strFeedback += String.format("\n%s", strTotalFeedback);	
			// feedback - 5
			strFeedback += "\n\n"+strFinalFeedback;
		}
		else if (l.getLanguage().equalsIgnoreCase("de")) {
			// feedback - 1 
			strFeedback = String.format("%s hat in letzter Zeit seine Zähne durchschnittlich %.1f mal, %.1f Minuten lang und %.1f Bereichen der Zähne am Tag mit dieser App gereinigt.",
										nickname, averageDailyBrushingTimes, brushingTime, brushingPart);
			// feedback - 2
			strFeedback += String.format("\nDie durchschnittliche Putzhäufigkeit von %s ist %s, die durchschnittliche Putzdauer ist %s.", 
											nickname, strBrushingCountStatus, strBrushingTimeStatus);	
			// feedback - 3
			strFeedback += "\n"+context.getString(R.string.feedback_recommend);	
			// feedback - 4
			strFeedback += "\n"+strTotalFeedback;	
			// feedback - 5
			strFeedback += "\n\n"+strFinalFeedback;
		}
		else if (l.getLanguage().equalsIgnoreCase("zh")) {
			// feedback - 1 
			strFeedback = String.format("%s最近1天内，平均刷牙%.1f次，1次平均刷牙时间%.1f分钟，平均有%.1f个部位按照 APP的方法刷牙",
										nickname, averageDailyBrushingTimes, brushingTime, brushingPart);
			// feedback - 2
			strFeedback += String.format("\n%s的日平均刷牙次数为 %s, 1次平均刷牙时间为 %s.", 
											nickname, strBrushingCountStatus, strBrushingTimeStatus);	
			// feedback - 3
			strFeedback += "\n"+context.getString(R.string.feedback_recommend);	
			// feedback - 4
			strFeedback += String.format("\n %s的刷牙习惯总体良好 %s", nickname, strTotalFeedback);	
			// feedback - 5
			strFeedback += "\n\n"+strFinalFeedback;
		}
		else {
			// feedback - 1
			strFeedback = String.format("Recently %s has brushed %.1f times (a) %d day(s), on average of %.1f minutes, on average of %.1f parts per once using the %s App.",
										nickname, averageDailyBrushingTimes, totalBrushingDay, brushingTime, brushingPart, strAppName);
			// feedback - 2
			strFeedback += String.format("\nYour average number of times to brush your teeth a day is %s and your average tooth brushing time is %s.", 
											strBrushingCountStatus, strBrushingTimeStatus);	
			// feedback - 3
			strFeedback += "\n"+context.getString(R.string.feedback_recommend);	
			// feedback - 4
			strFeedback += "\n"+strTotalFeedback;	
			// feedback - 5
			strFeedback += "\n\n"+strFinalFeedback;
		}

		return strFeedback;
	}
	
	// maps the average daily brushing count to a status label
	private String getBrushingCountStatusString(Context context, float averageDailyBrushingTimes) {
		// Exactly one flag is set, for below 1, [1, 2), [2, 4), [4, 5) or 5 and over; 3.9 maps to
		// the normal label while 4.0 maps to much.
		boolean status1 = false;
		boolean status2 = false;
		boolean status3 = false;
		boolean status4 = false;
		boolean status5 = false;

		if (averageDailyBrushingTimes < 1.0f)
			status1 = true;
		if (averageDailyBrushingTimes >= 1.0f && averageDailyBrushingTimes < 2.0f)
			status2 = true;
		if (averageDailyBrushingTimes >= 2.0f && averageDailyBrushingTimes < 4.0f)
			status3 = true;
		if (averageDailyBrushingTimes >= 4.0f && averageDailyBrushingTimes < 5.0f)
			status4 = true;
		if (averageDailyBrushingTimes >= 5.0f)
			status5 = true;

		if (status1 == true) {
			return context.getString(R.string.feedback_brushing_count_worst);
		}
		else if (status2 == true) {
			return context.getString(R.string.feedback_brushing_count_bad);
		}
		else if (status3 == true) {
			return context.getString(R.string.feedback_brushing_count_normal);
		}
		else if (status4 == true) {
			return context.getString(R.string.feedback_brushing_count_much);
		}
		else if (status5 == true) {
			return context.getString(R.string.feedback_brushing_count_too_much);
		}
		
		// Reached only when no interval matches, which happens for NaN; the guarded divisions in
		// getFeedbackString never pass NaN.
		return "";
	}

	// maps the average brushing time in minutes to a status label
	private String getBrushingTimeStatusString(Context context, float brushingTime) {
		// Same interval scheme applied to minutes per brushing: 0.5 is worst, 1.5 bad, 3.0 normal,
		// 4.5 much and 6.0 too much.
		boolean status1 = false;
		boolean status2 = false;
		boolean status3 = false;
		boolean status4 = false;
		boolean status5 = false;

		if (brushingTime < 1.0f)
			status1 = true;
		if (brushingTime >= 1.0f && brushingTime < 2.0f)
			status2 = true;
		if (brushingTime >= 2.0f && brushingTime < 4.0f)
			status3 = true;
		if (brushingTime >= 4.0f && brushingTime < 5.0f)
			status4 = true;
		if (brushingTime >= 5.0f)
			status5 = true;

		if (status1 == true) {
			return context.getString(R.string.feedback_brushing_time_worst);
		}
		else if (status2 == true) {
			return context.getString(R.string.feedback_brushing_time_bad);
		}
		else if (status3 == true) {
			return context.getString(R.string.feedback_brushing_time_normal);
		}
		else if (status4 == true) {
			return context.getString(R.string.feedback_brushing_time_much);
		}
		else if (status5 == true) {
			return context.getString(R.string.feedback_brushing_time_too_much);
		}
		
		return "";
	}

}
