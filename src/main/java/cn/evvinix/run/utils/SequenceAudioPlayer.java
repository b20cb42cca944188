/*
 * Turns distances, heart rates, clock times and durations into ordered lists of voice-clip names,
 * and plays such a list one clip after another. The static builders split a number into places and
 * pick a token for each spoken word, whose suffix selects a tone variant. wordToAudioKey maps each
 * token to a clip key, and voiceFilePath or userVoiceFilePath prefix that key with female or male.
 * An instance takes one of these lists: the constructor prepares one MediaPlayer per resolvable
 * clip, play() starts the first clip and starts each next one from the completion callback, and
 * stop() releases whatever is left. The finish listener fires when the queue drains and also on
 * stop().
 */
package cn.evvinix.run.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.UserPreferencesBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SequenceAudioPlayer {

    /**
     * Called with the player itself, both when the last queued clip completes and whenever stop()
     * runs.
     */
    public interface OnFinishListener {
        void onFinished(SequenceAudioPlayer player);
    }

    private List<String> audioPaths = new ArrayList<>();
    /**
     * Prepared clips in play order. play() removes the head, so the list holds only the clips not
     * yet started.
     */
    private List<MediaPlayer> players;
    private int playIndex;
    /**
     * Clip most recently started by play(). stop() has to handle it separately because it is no
     * longer in players.
     */
    private MediaPlayer mediaPlayer;
    private OnFinishListener finishListener;

    /**
     * Created on the first play() and then reused, so abandonAudioFocus at the end of the queue
     * gets the same listener that requested focus.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener;

    /**
     * players stays null here; from outside the class an instance can only come from the list
     * constructor, which initializes it.
     */
    private SequenceAudioPlayer() {
    }

    public SequenceAudioPlayer(List<String> audioPaths) {
        players = new ArrayList<>();
        playIndex = 0;
        // A null or empty list gives an empty queue, on which play() does nothing and never calls
        // the finish listener.
        if (audioPaths != null) {
            for (String audioPath : audioPaths) {
                LogUtil2.debug("SequenceAudioPlayer", "[audio path] = " + audioPath);
                int resResId = AudioUtil.getRawResourceId(audioPath);
                LogUtil2.debug("SequenceAudioPlayer", "[resId] = " + resResId);
                // Names without a positive raw resource id are skipped, as are clips
                // MediaPlayer.create cannot prepare (it returns null then). The queue can
                // therefore be shorter than the input, but it keeps the input order. A created
                // player comes back prepared, ready for start() in play().
                if (resResId > 0) {
                    MediaPlayer mediaPlayer = MediaPlayer.create(MyApplication.getInstance(), resResId);
                    if (mediaPlayer != null) {
                        mediaPlayer.setVolume(1.0f, 1.0f);
                        players.add(mediaPlayer);
                    } else {
                        if (LogUtil2.isDebugEnabled()) {
                            LogUtil2.debug("SequenceAudioPlayer", "create audio error");
                        }
                    }
                }
            }
        }
    }

    public void setFinishListener(OnFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    /**
     * Maps the tokens the builders produce to clip keys. A bare digit is the default form, and the
     * suffixes _1, _2 and _1_2 are the variants requested for digits in particular positions. A
     * leading underscore marks the single words for 10 to 19, and keys like 20 or 20_2 are round
     * tens. Several tokens share one key where only one recording exists.
     */
    public final static HashMap<String, String> wordToAudioKey =
            new HashMap<String, String>() {
                {
                    put("0", "zero");

                    put("0_1", "zero");
                    put("0_2", "zero");
                    put("0_1_2", "zero");

                    put("1", "one");

                    put("1_1", "one_fourth_tone"); // 四声音调
                    put("1_2", "one");
                    put("1_1_2","one_fourth_tone");

                    put("2", "two");

                    put("2_1", "two_alternate_third_tone"); //三声音调
                    put("2_2", "two");
                    put("2_1_2","two_alternate_second_tone");

                    put("3", "three");
                    put("3_1", "three");
                    put("3_2","three");
                    put("3_1_2","three");

                    put("4", "four");
                    put("4_1", "four");
                    put("4_2","four");
                    put("4_1_2","four");

                    put("5", "five");
                    put("5_1", "five");
                    put("5_2", "five_secondary"); //二声
                    put("5_1_2", "five_secondary");

                    put("6", "six");
                    put("6_1", "six");
                    put("6_2","six");
                    put("6_1_2","six");

                    put("7", "seven");
                    put("7_1", "seven");
                    put("7_2","seven");
                    put("7_1_2","seven");

                    put("8", "eight");
                    put("8_1", "eight");
                    put("8_2","eight");
                    put("8_1_2","eight");

                    put("9", "nine");
                    put("9_1", "nine");
                    put("9_2", "nine_secondary"); //二声
                    put("9_1_2", "nine_secondary");


                    put("_10", "ten");
                    put("_10_2", "ten");
                    put("_11", "eleven");
                    put("_11_2","eleven");
                    put("_12", "twelve");
                    put("_12_2","twelve");
                    put("_13", "thirteen");
                    put("_13_2","thirteen");
                    put("_14", "fourteen");
                    put("_14_2","fourteen");
                    put("_15", "fifteen");
                    put("_15_2", "fifteen_secondary"); //二声
                    put("_16", "sixteen");
                    put("_16_2","sixteen");
                    put("_17", "seventeen");
                    put("_17_2","seventeen");
                    put("_18", "eighteen");
                    put("_18_2","eighteen");
                    put("_19", "nineteen");
                    put("_19_2", "nineteen_secondary"); //二声


                    put("10", "one_ten");
                    put("10_1", "one_ten");
                    put("10_2","one_ten");

                    put("20", "twenty");
                    put("20_1","twenty_1");
                    put("20_2","twenty_2");

                    put("30", "thirty");
                    put("30_1", "thirty_1");
                    put("30_2","thirty_2");

                    put("40","forty");
                    put("40_1", "forty_1");
                    put("40_2","forty_2");

                    put("50", "fifty");
                    put("50_1","fifty_1");
                    put("50_2","fifty_2");

                    put("60", "sixty");
                    put("60_1","sixty_1");
                    put("60_2","sixty_2");

                    put("70", "seventy");
                    put("70_1","seventy_1");
                    put("70_2","seventy_2");

                    put("80", "eighty");
                    put("80_1","eighty_1");
                    put("80_2", "eighty_2");

                    put("90", "ninety");
                    put("90_1","ninety");
                    put("90_2","ninety");

                    put("point", "point");
                    put("point_second_tone", "point_second_tone");

                    put("ten_thousand", "ten_thousand"); //万千百
                    put("thousand", "thousand");
                    put("hundred", "hundred");
                    put("hundred_secondary", "hundred_secondary");

                    put("zero","zero");
                    put("one_second_tone", "one_second_tone");

                    put("hour","hour"); // 时分秒 进率 60
                    put("minute_secondary", "minute_secondary");
                    put("minute_primary", "minute_primary");
                    put("second", "second");


                    put("kilometer", "kilometer");
                    put("completed", "completed");
                    put("time_hr_min_sec", "time_hr_min_sec");
                    put("average_pace", "average_pace");
                    put("current_pace", "current_pace");

                    put("pausing_workout", "pausing_workout");
                    put("resuming_workout","resuming_workout");
                    put("auto_pausing_workout", "auto_pausing_workout");
                    put("auto_resuming_workout", "auto_resuming_workout");
                    put("beginning_workout", "beginning_workout");
                    put("workout_completed", "workout_completed");
                    put("current_heart_rate", "current_heart_rate");
                }
            };

    /**
     * Only prefixes the type, so "beep" becomes "effects_beep"; unlike the voice helpers it does
     * not look anything up in wordToAudioKey.
     */
    public static String effectFileName(String audioType) {
        String fileName = String.format("effects_%s", audioType);
        return fileName;
    }

    /**
     * Looks the token up in wordToAudioKey and prepends the gender, so ("5_2", true) gives
     * "female_five_secondary". A token absent from the map formats as the text null after the
     * underscore.
     */
    public static String voiceFilePath(String audioType, boolean female) {
        String audioPath = String.format("%s_%s", female ? "female" : "male", wordToAudioKey.get(audioType));
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("SequenceAudioPlayer", "[audio file path] = " + audioPath);
        }
        return audioPath;
    }

    // Voice gender follows the logged-in user's preference; female by default
    public static String userVoiceFilePath(String audioType) {
        // Only a present login info with present preferences can change the default. reportVoice 0
        // keeps female and any other value selects male. The preference is read again on every
        // call, once per spoken word.
        boolean female = true;
        UserPreferencesBean preferences;
        if (MyApplication.getLoginInfo() != null && (preferences = MyApplication.getLoginInfo().getPreferences()) != null) {
            female = preferences.reportVoice == 0;
        }
        String audioPath = String.format("%s_%s", female ? "female" : "male", wordToAudioKey.get(audioType));
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("SequenceAudioPlayer", "[audio file path] = " + audioPath);
        }
        return audioPath;
    }

    /**
     * Reads whole kilometres through buildIntegerPaths, then point, the tenths digit, the
     * hundredths digit when nonzero, and finally kilometer. Each word's variant is picked by the
     * digit after it: a tenths digit of 5 or 9 selects point_second_tone, and a hundredths digit
     * of 5 or 9 selects the _2 form of the tenths.
     */
    public static List<String> buildDistancePaths(double distance) {
        List<String> paths = new ArrayList<String>();
        // The % 10 keeps one digit, and the int casts drop everything past the hundredths. Example
        // 3.25: 325 gives 5, 32.5 gives 2 and km is 3, read as three, point, two (from "2_2"),
        // five, kilometer.
        int kmHundredth = (int) (distance * 100 % 10);
        int kmTenths = (int) (distance * 10 % 10);
        int km = (int) distance;
        // Any nonzero decimal makes the integer part be read with firstToneFollow, which is the
        // form it takes before point.
        boolean hasTail = kmHundredth != 0 || kmTenths != 0;

        if (km > 0) {
            paths.addAll(buildIntegerPaths(km, false, hasTail, false));
        } else {
            paths.add(userVoiceFilePath("0")); // 整数位为0时要读'零'
        }

        if (hasTail) { // 带公里的小数
            paths.add(userVoiceFilePath(kmTenths == 5 || kmTenths == 9 ? "point_second_tone" : "point"));
            // A tenths digit of 0 is still spoken. Example 1.0625: tenths 0 and hundredths 6 read
            // one, point, zero, six, kilometer.
            paths.add(userVoiceFilePath(String.format(kmHundredth == 5 || kmHundredth == 9 ? "%d_2" : "%d", kmTenths)));
            if (kmHundredth > 0) {
                paths.add(userVoiceFilePath(String.format("%d", kmHundredth)));
            }
        }

        paths.add(userVoiceFilePath("kilometer"));

        return paths;
    }


    /**
     * Prefixes current_heart_rate and reads the value with no tone flags. Example 72: seventy
     * (from "70"), then two (from "2").
     */
    public static List<String> buildHeartRatePaths(int heartRate) {
        List<String> paths = new ArrayList<>();
        paths.add(userVoiceFilePath("current_heart_rate"));
        paths.addAll(buildIntegerPaths(heartRate, false, false, false));
        return paths;
    }


    /**
     * Mirrors buildTimePaths(int, int, int) step for step, passing femaleVoice to voiceFilePath
     * instead of reading the login preference.
     */
    public static List<String> buildTimePaths(int hour, int minute, int second, boolean femaleVoice) {
        LogUtil2.debug("SequenceAudioPlayer", "[hour] = " + hour + "[minute] =" + minute + "[second] = " + second);
        List<String> paths = new ArrayList<>();

        if (hour < 0) {
            hour = 0;
        }

        if (hour > 0) {
            // Hours take the secondToneFollow form used before the hour word.
            paths.addAll(buildIntegerPaths(hour, true, false, false, femaleVoice));
            paths.add(voiceFilePath("hour", femaleVoice));
        }

        if (minute > 60 || minute < 0) {
            minute = 0;
        }

        if (minute > 0) {
            int minuteTens = minute / 10;
            int minuteUnit = minute - minuteTens * 10;
            if (minuteTens > 0) {
                // Same tens choice as the three-argument overload: a teen word, "d0" when units
                // follow, or "d0_2" for a round value.
                paths.add(voiceFilePath(minuteTens == 1 ? String.format("_%d", minute) : minuteUnit > 0 ? String.format("%d0", minuteTens) : String.format("%d0_2", minuteTens), femaleVoice));
            }
            if (minuteUnit > 0 && minuteTens != 1) {
                // The _1 form is used only when no hours and no tens come before the digit.
                paths.add(voiceFilePath(hour == 0 && minuteTens == 0 ? String.format("%d_1", minuteUnit) : String.format("%d", minuteUnit), femaleVoice));
            }
            paths.add(voiceFilePath(hour == 0 && second == 0 ? "minute_primary" : "minute_secondary", femaleVoice));
        }

        if (second > 60 || second < 0) {
            second = 0;
        }

        if (second > 0) {
            int secondTens = second / 10;
            int secondUnit = second - secondTens * 10;
            if (secondTens == 0) {
                if (hour > 0 || minute > 0) {
                    paths.add(voiceFilePath("zero", femaleVoice));
                }
            } else {
                // Teens here use the _2 keys, so 15 gives "_15_2" and fifteen_secondary.
                paths.add(voiceFilePath(secondTens == 1 ? String.format("_%d_2", second) : secondUnit > 0 ? String.format("%d0", secondTens) : String.format("%d0_2", secondTens), femaleVoice));
            }

            if (secondUnit > 0 && secondTens != 1) {
                // Example (0, 0, 5): "5_1_2" (five_secondary), then second.
                paths.add(voiceFilePath(hour == 0 && minute == 0 && secondTens == 0 ? String.format("%d_1_2", secondUnit) : String.format("%d_2", secondUnit), femaleVoice));
            }
            paths.add(voiceFilePath("second", femaleVoice));
        }

        LogUtil2.debug("SequenceAudioPlayer", "[time voice] = " + paths.toString());

        return paths;
    }

    /**
     * Each part is followed by its unit word and omitted when zero, so (0, 0, 0) gives an empty
     * list. Negative hours count as zero, and minutes or seconds outside 0..60 are reset to 0
     * before being read. Example (1, 5, 9): one_fourth_tone (from "1_1_2"), hour, five,
     * minute_secondary, zero, nine_secondary (from "9_2"), second.
     */
    public static List<String> buildTimePaths(int hour, int minute, int second) {
        LogUtil2.debug("SequenceAudioPlayer", "[hour] = " + hour + "[minute] =" + minute + "[second] = " + second);
        List<String> paths = new ArrayList<>();

        if (hour < 0) {
            hour = 0;
        }

        if (hour > 0) {
            // Hours are read with secondToneFollow, so 2 becomes "2_1_2",
            // two_alternate_second_tone.
            paths.addAll(buildIntegerPaths(hour, true, false, false));
            paths.add(userVoiceFilePath("hour"));
        }

        // 60 passes this check and is read as sixty_2, from "60_2".
        if (minute > 60 || minute < 0) {
            minute = 0;
        }

        if (minute > 0) {
            int minuteTens = minute / 10;
            int minuteUnit = minute - minuteTens * 10;
            if (minuteTens > 0) {
                // Tens of minutes: 10 to 19 are one word from the underscore keys ("_15"), a tens
                // digit followed by units uses "d0" ("20" is twenty), and a round value uses
                // "d0_2" ("30_2" is thirty_2).
                paths.add(userVoiceFilePath(minuteTens == 1 ? String.format("_%d", minute) : minuteUnit > 0 ? String.format("%d0", minuteTens) : String.format("%d0_2", minuteTens)));
            }
            // Units are skipped for 10 to 19, which were already read as one word. A lone digit
            // with no hour before it takes the _1 form ("3_1" is three); otherwise the plain digit
            // is used.
            if (minuteUnit > 0 && minuteTens != 1) {
                paths.add(userVoiceFilePath(hour == 0 && minuteTens == 0 ? String.format("%d_1", minuteUnit) : String.format("%d", minuteUnit)));
            }
            // minute_primary is used only when the minutes end the whole reading, with no hours
            // before them and no seconds after.
            paths.add(userVoiceFilePath(hour == 0 && second == 0 ? "minute_primary" : "minute_secondary"));
        }

        if (second > 60 || second < 0) {
            second = 0;
        }

        if (second > 0) {
            int secondTens = second / 10;
            int secondUnit = second - secondTens * 10;
            if (secondTens == 0) {
                // A single-digit seconds value that follows hours or minutes gets a zero first.
                // Example (0, 1, 5): one_fourth_tone, minute_secondary, zero, five_secondary,
                // second.
                if (hour > 0 || minute > 0) {
                    paths.add(userVoiceFilePath("zero"));
                }
            } else {
                // Teen seconds use the _2 keys ("_15_2" is fifteen_secondary); other tens make the
                // same d0 or d0_2 choice as minutes.
                paths.add(userVoiceFilePath(secondTens == 1 ? String.format("_%d_2", second) : secondUnit > 0 ? String.format("%d0", secondTens) : String.format("%d0_2", secondTens)));
            }

            if (secondUnit > 0 && secondTens != 1) {
                // "d_1_2" is used when the seconds stand alone as one digit, and "d_2" otherwise.
                // Example (0, 0, 5) gives five_secondary, then second.
                paths.add(userVoiceFilePath(hour == 0 && minute == 0 && secondTens == 0 ? String.format("%d_1_2", secondUnit) : String.format("%d_2", secondUnit)));
            }
            paths.add(userVoiceFilePath("second"));
        }

        LogUtil2.debug("SequenceAudioPlayer", "[time voice] = " + paths.toString());

        return paths;
    }

    /**
     * Mirrors the four-argument overload below branch for branch; the comments there explain how
     * the places and tone flags are read.
     */
    public static List<String> buildIntegerPaths(int integer, boolean secondToneFollow, boolean firstToneFollow, boolean secondOneToneFollow, boolean femaleVoice) {
        List<String> integerVoicePaths = new ArrayList<>();

        int integerTensUnit = integer / 10;
        int integerUnit = integer - integerTensUnit * 10;
        int integerHundredsTensUnit = integerTensUnit / 10;
        int integerTensUnitUnit = integerTensUnit - integerHundredsTensUnit * 10;
        int integerThousandsUnit = integerHundredsTensUnit / 10;
        int integerHundredsUnit = integerHundredsTensUnit - integerThousandsUnit * 10;
        int integerWan = integerThousandsUnit / 10;
        int integerThousandsTensUnit = integerThousandsUnit - integerWan * 10;

        if (firstToneFollow) {
            secondToneFollow = true;
        }

        if (integerWan > 0) {
            integerVoicePaths.addAll(buildIntegerPaths(integerThousandsTensUnit, false, false, true));
            integerVoicePaths.add(voiceFilePath("ten_thousand", femaleVoice));
        }

        if (integerThousandsTensUnit > 0) {
            if (integerWan > 0 && integerWan % 100 == 0) {
                integerVoicePaths.add(voiceFilePath("zero", femaleVoice));
            }
            integerVoicePaths.add(userVoiceFilePath(String.format(integerWan > 0 ? "%d_2" : "%d_1_2", integerThousandsTensUnit)));
            integerVoicePaths.add(voiceFilePath("thousand", femaleVoice));
        }

        if (integerHundredsUnit > 0) {
            if (integerWan > 0 && integerThousandsTensUnit == 0) {
                integerVoicePaths.add(voiceFilePath("zero", femaleVoice));
            }
            integerVoicePaths.add(voiceFilePath(String.format(integerWan > 0 || integerThousandsTensUnit > 0 ? "%d_2" : "%d_1_2", integerHundredsUnit), femaleVoice));
            // Example 590: five_secondary (from "5_1_2"), then hundred_secondary because the tens
            // digit is 9, then ninety (from "90_2").
            integerVoicePaths.add(voiceFilePath(integerTensUnitUnit == 5 || integerTensUnitUnit == 9 || (secondToneFollow && integerTensUnitUnit == 0 && integerUnit == 0) ? "hundred_secondary" : "hundred", femaleVoice));
        }

        if (integerTensUnitUnit == 0) {
            if ((integerWan > 0 || (integerThousandsTensUnit > 0 || integerHundredsUnit > 0)) && integerUnit > 0) {
                // Example 3007: three, thousand, zero, seven. Only one zero is spoken, because the
                // hundreds branch adds none when there are no ten-thousands.
                integerVoicePaths.add(voiceFilePath("zero", femaleVoice));
            }

        } else {
            if ((integerWan > 0 || integerThousandsTensUnit > 0) && integerHundredsUnit == 0) {
                integerVoicePaths.add(voiceFilePath("zero", femaleVoice));
            }
            integerVoicePaths.add(voiceFilePath(
                    integerWan == 0 && integerThousandsTensUnit == 0 && integerHundredsUnit == 0 && integerTensUnitUnit == 1 ?
                            String.format(secondToneFollow ? "_%d_2" : "_%d", 10 * integerTensUnitUnit + integerUnit) :
                            (integerUnit > 0 ? String.format("%d0", integerTensUnitUnit) :
                                    String.format(firstToneFollow ? "%d0_1" : "%d0_2", integerTensUnitUnit)), femaleVoice));
        }



        if (integerUnit > 0) {
            // 11..19 without higher digits are already read as a whole
            if (integerTensUnitUnit != 1 || integerWan > 0 || integerThousandsTensUnit > 0 || integerHundredsUnit > 0) {
                if (secondOneToneFollow && integer == 1) {
                    integerVoicePaths.add(voiceFilePath("one_second_tone", femaleVoice));
                } else {
                    if (firstToneFollow && integer == 1) {
                        integerVoicePaths.add(voiceFilePath("1", femaleVoice));
                    } else {
                        // Example with secondToneFollow: 3 gives "3_1_2", and 23 gives twenty
                        // followed by "3_2".
                        integerVoicePaths.add(voiceFilePath(integerWan == 0 && integerThousandsTensUnit == 0 && integerHundredsUnit == 0 && integerTensUnitUnit == 0 ? String.format(secondToneFollow ? "%d_1_2" : "%d_1", integerUnit) : String.format(secondToneFollow ? "%d_2" : "%d", integerUnit), femaleVoice));
                    }
                }
            }
        }

        LogUtil2.debug("SequenceAudioPlayer", "[integer voice paths] = " + integerVoicePaths.toString());

        return integerVoicePaths;
    }

    /**
     * Emits one token per spoken word from the highest place down, and inserts zero where a
     * skipped place lies between nonzero ones. secondToneFollow selects _2 or _1_2 forms of teens
     * and units and hundred_secondary for round hundreds. firstToneFollow also sets it, makes
     * round tens use d0_1, and reads a value of exactly 1 as the plain 1. secondOneToneFollow
     * reads a value of exactly 1 as one_second_tone.
     */
    public static List<String> buildIntegerPaths(int integer, boolean secondToneFollow, boolean firstToneFollow, boolean secondOneToneFollow) {
        List<String> integerVoicePaths = new ArrayList<>();

        // integerUnit, integerTensUnitUnit, integerHundredsUnit and integerThousandsTensUnit are
        // the units, tens, hundreds and thousands digits, and integerWan is integer / 10000.
        // Example 12345 gives 5, 4, 3, 2 and 1.
        int integerTensUnit = integer / 10;
        int integerUnit = integer - integerTensUnit * 10;
        int integerHundredsTensUnit = integerTensUnit / 10;
        int integerTensUnitUnit = integerTensUnit - integerHundredsTensUnit * 10;
        int integerThousandsUnit = integerHundredsTensUnit / 10;
        int integerHundredsUnit = integerHundredsTensUnit - integerThousandsUnit * 10;
        int integerWan = integerThousandsUnit / 10;
        int integerThousandsTensUnit = integerThousandsUnit - integerWan * 10;


        // Because firstToneFollow sets secondToneFollow here, every secondToneFollow test below
        // also applies to it.
        if (firstToneFollow) {
            secondToneFollow = true;
        }

        // Ten-thousands are read before the lower places, through a recursive call with
        // secondOneToneFollow set, and are followed by ten_thousand.
        if (integerWan > 0) {
            integerVoicePaths.addAll(buildIntegerPaths(integerThousandsTensUnit, false, false, true));
            integerVoicePaths.add(userVoiceFilePath("ten_thousand"));
        }

        if (integerThousandsTensUnit > 0) {
            if (integerWan > 0 && integerWan % 100 == 0) {
                integerVoicePaths.add(userVoiceFilePath("zero"));
            }
            // A thousands digit with nothing above it takes the _1_2 form, so 2000 gives "2_1_2",
            // then thousand; with ten-thousands above it takes _2.
            integerVoicePaths.add(userVoiceFilePath(String.format(integerWan > 0 ? "%d_2" : "%d_1_2", integerThousandsTensUnit)));
            integerVoicePaths.add(userVoiceFilePath("thousand"));
        }

        // A zero goes first when there are ten-thousands but the thousands are empty.
        // hundred_secondary is chosen when the tens digit is 5 or 9, or when secondToneFollow is
        // set and tens and units are both 0. Example 250: two_alternate_second_tone,
        // hundred_secondary, fifty_2 (from "50_2").
        if (integerHundredsUnit > 0) {
            if (integerWan > 0 && integerThousandsTensUnit == 0) {
                integerVoicePaths.add(userVoiceFilePath("zero"));
            }
            integerVoicePaths.add(userVoiceFilePath(String.format(integerWan > 0 || integerThousandsTensUnit > 0 ? "%d_2" : "%d_1_2", integerHundredsUnit)));
            integerVoicePaths.add(userVoiceFilePath(integerTensUnitUnit == 5 || integerTensUnitUnit == 9 || (secondToneFollow && integerTensUnitUnit == 0 && integerUnit == 0) ? "hundred_secondary" : "hundred"));
        }

        // A zero tens digit between a nonzero higher place and a nonzero unit is spoken as zero.
        // Example 105: one_fourth_tone, hundred, zero, five.
        if (integerTensUnitUnit == 0) {
            if ((integerWan > 0 || (integerThousandsTensUnit > 0 || integerHundredsUnit > 0)) && integerUnit > 0) {
                integerVoicePaths.add(userVoiceFilePath("zero"));
            }

        } else {
            // With a nonzero tens digit, zero marks an empty hundreds place under thousands or
            // ten-thousands. Example 1020: one_fourth_tone, thousand, zero, twenty_2.
            if ((integerWan > 0 || integerThousandsTensUnit > 0) && integerHundredsUnit == 0) {
                integerVoicePaths.add(userVoiceFilePath("zero"));
            }
            // 10 to 19 with no higher digits become one teen word ("_15", or "_15_2" with
            // secondToneFollow). Otherwise a tens digit followed by units uses "d0", and a round
            // tens uses d0_1 or d0_2, so 110 reads its tens as "10_2", one_ten.
            integerVoicePaths.add(userVoiceFilePath(
                    integerWan == 0 && integerThousandsTensUnit == 0 && integerHundredsUnit == 0 && integerTensUnitUnit == 1 ?
                            String.format(secondToneFollow ? "_%d_2" : "_%d", 10 * integerTensUnitUnit + integerUnit) :
                            (integerUnit > 0 ? String.format("%d0", integerTensUnitUnit) :
                                    String.format(firstToneFollow ? "%d0_1" : "%d0_2", integerTensUnitUnit))));
        }

        if (integerUnit > 0) {
            // 11..19 without higher digits are already read as a whole
            if (integerTensUnitUnit != 1 || integerWan > 0 || integerThousandsTensUnit > 0 || integerHundredsUnit > 0) {
                // Only a value of exactly 1 takes these special forms; a trailing 1 as in 21 does
                // not.
                if (secondOneToneFollow && integer == 1) {
                    integerVoicePaths.add(userVoiceFilePath("one_second_tone"));
                } else {
                    if (firstToneFollow && integer == 1) {
                        integerVoicePaths.add(userVoiceFilePath("1"));
                    } else {
                        // A lone digit uses "d_1" or "d_1_2", and a digit after higher places uses
                        // "d" or "d_2"; secondToneFollow chooses the _2 forms. Example 21: twenty
                        // (from "20"), then one (from "1").
                        integerVoicePaths.add(userVoiceFilePath(integerWan == 0 && integerThousandsTensUnit == 0 && integerHundredsUnit == 0 && integerTensUnitUnit == 0 ? String.format(secondToneFollow ? "%d_1_2" : "%d_1", integerUnit) : String.format(secondToneFollow ? "%d_2" : "%d", integerUnit)));
                    }
                }
            }
        }

        LogUtil2.debug("SequenceAudioPlayer", "[integer voice paths] = " + integerVoicePaths.toString());

        return integerVoicePaths;
    }


    /**
     * Splits whole seconds into hours, minutes and seconds, so minutes and seconds land in 0..59
     * for non-negative input. Example 3725: 1 hour, 125 left gives 2 minutes, and 5 seconds
     * remain.
     */
    public static List<String> buildDurationPaths(long durationSeconds) {
        int durationHours = (int) (durationSeconds / 3600);
        int durationMinutes = (int) (durationSeconds - durationHours * 3600) / 60;
        int durationSecs = (int) (durationSeconds - (durationHours * 3600 + durationMinutes * 60));

        return buildTimePaths(durationHours, durationMinutes, durationSecs);
    }

    /**
     * Same split, passing the chosen gender on to the four-argument buildTimePaths.
     */
    public static List<String> buildDurationPaths(long durationSeconds, boolean femaleVoice) {
        int durationHours = (int) (durationSeconds / 3600);
        int durationMinutes = (int) (durationSeconds - durationHours * 3600) / 60;
        int durationSecs = (int) (durationSeconds - (durationHours * 3600 + durationMinutes * 60));

        return buildTimePaths(durationHours, durationMinutes, durationSecs, femaleVoice);
    }

    /**
     * Starts only the head of the queue; each later clip is started from the previous clip's
     * completion callback, so the clips play back to back.
     */
    public void play() {
        LogUtil2.debug("SequenceAudioPlayer", "playAudio");
        if (players.size() > 0) {
            mediaPlayer = players.remove(0);
            if (mediaPlayer != null) {
                final AudioManager audioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
                if (focusListener == null) {
                    focusListener = new AudioManager.OnAudioFocusChangeListener() {
                        @Override
                        public void onAudioFocusChange(int focusChange) {
                            LogUtil2.debug("SequenceAudioPlayer", "[focus change] = " + focusChange);
                        }
                    };
                }

                // Focus is requested again for every clip, as a transient gain that allows ducking
                // on the music stream. The result is only logged, so playback starts even if focus
                // is refused.
                int focus = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                LogUtil2.debug("SequenceAudioPlayer", "[focus] = " + focus);

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        LogUtil2.debug("SequenceAudioPlayer", "OnCompletion");
                        // The finished clip is released here because it has already left players,
                        // and stop() releases the current clip only while it is playing.
                        mp.release();

                        // If clips remain, the next one starts through play(). Otherwise focus is
                        // given back with the same listener and completion is reported.
                        if (players.size() > 0) {
                            play();
                        } else {
                            audioManager.abandonAudioFocus(focusListener);
                            if (finishListener != null) {
                                finishListener.onFinished(SequenceAudioPlayer.this);
                            }
                        }
                    }
                });
                mediaPlayer.start();
            }
        }
    }


    /**
     * Stops and releases every clip still queued, then the current one, empties the queue and
     * notifies the finish listener. A caller therefore gets onFinished for a stop as well as for a
     * natural end.
     */
    public void stop() {
        LogUtil2.debug("SequenceAudioPlayer", "stop");
        for (MediaPlayer mediaPlayer : players) {
            // IllegalStateException is caught per clip, so one failing player does not keep the
            // rest from being released.
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        try {
            // A clip that has already finished was released in its completion callback, which is
            // why it is touched here only while playing.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Only the constructor fills players, so after this a later play() has nothing to start.
        players.clear();
        playIndex = 0;
        if (finishListener != null) {
            finishListener.onFinished(this);
        }
    }


}
