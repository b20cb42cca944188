/*
 * Static wrappers around the training-program requests. Each method builds one request message
 * from its arguments, attaches the caller's TimeoutListener and passes the message to the
 * inherited unregisterEvent. The methods hold no state of their own, so calls are independent and
 * can come in any order.
 */
package cn.evvinix.run.app.api;

import cn.evvinix.run.app.base.BaseEventHelper;
import cn.evvinix.run.message.ChoiceBean;
import cn.evvinix.run.message.DelTrainProgramRequest;
import cn.evvinix.run.message.EndTrainProgramRequest;
import cn.evvinix.run.message.ExerciseFriendInfoBean;
import cn.evvinix.run.message.GenerateTrainingProgramRequest;
import cn.evvinix.run.message.JoinTrainProgramListRequest;
import cn.evvinix.run.message.TrainSuccResultRequest;
import cn.evvinix.run.message.TrainingPlanDetailsRequest;
import cn.evvinix.run.message.TrainingProgramListRequest;
import cn.evvinix.run.message.ViewTrainProgramRequest;
import cn.evvinix.run.net.TimeoutListener;

import java.util.List;

public class RunApi extends BaseEventHelper {
    public static void uploadRun(int goal, float pace, float idea, int row, List<ChoiceBean> itemList, List<ExerciseFriendInfoBean> appearList, long lastTimestamp, short weekDay, byte hour, byte minute, TimeoutListener listener) {
        // All ten values go to GenerateTrainingProgramRequest in the same order as the parameters.
        // Because weekDay is a short and hour and minute are bytes, an int argument needs an
        // explicit cast.
        GenerateTrainingProgramRequest request = new GenerateTrainingProgramRequest(goal, pace, idea, row, itemList, appearList, lastTimestamp, weekDay, hour, minute);
        request.setListener(listener);
        unregisterEvent(request);
    }

    public static void getRunById(int id, TimeoutListener listener) {
        // Sends a TrainingPlanDetailsRequest for the plan id.
        TrainingPlanDetailsRequest request = new TrainingPlanDetailsRequest(id);
        request.setListener(listener);
        unregisterEvent(request);
    }

    public static void getRunList(TimeoutListener listener) {
        // getRunList sends JoinTrainProgramListRequest, while getRunStatistics below sends
        // TrainingProgramListRequest; neither takes parameters.
        JoinTrainProgramListRequest request = new JoinTrainProgramListRequest();
        request.setListener(listener);
        unregisterEvent(request);
    }

    public static void getRunsByUser(String id, TimeoutListener listener) {
        ViewTrainProgramRequest request = new ViewTrainProgramRequest(id);
        // This request type takes its listener through setListener65 rather than setListener.
        request.setListener65(listener);
        unregisterEvent(request);
    }

    public static void getRunStatistics(TimeoutListener listener) {
        TrainingProgramListRequest request = new TrainingProgramListRequest();
        request.setListener(listener);
        unregisterEvent(request);
    }

    public static void getCoinHistory(String id, TimeoutListener listener) {
        // The three id-based methods from here down send EndTrainProgramRequest,
        // DelTrainProgramRequest and TrainSuccResultRequest respectively, each with the id string
        // unchanged.
        EndTrainProgramRequest request = new EndTrainProgramRequest(id);
        request.setListener(listener);
        unregisterEvent(request);
    }

    public static void getSignInRecord(String id, TimeoutListener listener) {
        DelTrainProgramRequest request = new DelTrainProgramRequest(id);
        request.setListener(listener);
        unregisterEvent(request);
    }

    public static void getBadgeList(String id, TimeoutListener listener) {
        TrainSuccResultRequest request = new TrainSuccResultRequest(id);
        request.setListener(listener);
        unregisterEvent(request);
    }
}
