/*
 * Sends the app's session, questionnaire, plan, trigger, feedback and status data to a remote JSON
 * API over HTTPS, and keeps any call that fails in a local database queue to be sent again later.
 * Each public method builds a JSONObject from its arguments or from the shared Globals state, logs
 * it and passes it to httpsPost. When a post succeeds, clearPendingCalls replays every queued row.
 * When it fails, the URL and body are stored with Database.addNetwork. httpsPost blocks the caller
 * until a worker thread running MyRunnable has finished the request, and reads the result from the
 * shared postStatus field.
 */
package edu.bridarel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class Network
{
	/**
	 * Used to open Database instances and to look up the connectivity service, so it must stay
	 * valid for as long as this object makes calls.
	 */
	private Context context;
	/**
	 * Result slot shared between httpsPost and its worker thread. It is reset to false before each
	 * post and set to true only by MyRunnable.run on a 2xx response. Thread.join makes the
	 * worker's write visible to the caller.
	 */
	private boolean postStatus;

	public Network(Context context)
	{
		this.context = context;
	}

	/**
	 * Sends the session initialization to the server
	 */
	public void initCxAPI(String cxId, String previousCxId, Long previousCreateDate)
	{
		String curDate, APIUrl, content;
		JSONObject jsonRequest = new JSONObject();
		// Gives an hour without a leading zero and two spaces before the AM/PM marker, for example
		// 3:05 in the afternoon becomes "3:05  PM" after the month/day/year part. The other
		// methods use the same pattern for their outgoing dates.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy h:mm  a");
		APIUrl = "https://api.example/CSHMobile/api/InitCx";
		try
		{
			curDate = sdf.format(new Date());
			jsonRequest.put("cxId", cxId);
			// set previousCxId as empty string when there is no previous session, e.g. first session
			jsonRequest.put("previousCxId", previousCxId == null ? "" : previousCxId);
			// set createDate as current time
			jsonRequest.put("createDate", curDate);
            // send resetting date only when there is a previous session
            jsonRequest.put("resetDate", previousCxId == null ? "" : curDate);
			// set previousCreateDate as empty string when there is no previous session, e.g. first session
			jsonRequest.put("previousCreateDate", previousCreateDate == null ? "" : sdf.format(new Date(previousCreateDate)));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// If any put above threw, the exception is only printed, and the keys added before it are
		// still serialized and sent.
		content = jsonRequest.toString();
        Log.e("Network: InitCx", APIUrl + "\n" + content);
		// On success the pending queue is replayed right away, so earlier failed calls reach the
		// server after this newer one.
		if (httpsPost(APIUrl, jsonRequest))
		{
			clearPendingCalls();
            Log.e("success", APIUrl);
		}
		else
		{
			// The stored row keeps the exact serialized body, so a later replay resends the same
			// payload rather than rebuilding it from current Globals.
			Database db = new Database(context);
			db.addNetwork(APIUrl, content);
            Log.e("fail", APIUrl);
		}
	}

	/**
	 * Calls the HookQuestions API Call
	 * @param answerArr answer for hook questions
	 */
	public void hookQuestionsAPI(int[] answerArr)
	{
		String APIUrl, content;
		JSONObject jsonRequest = new JSONObject();
		APIUrl = "https://api.example/CSHMobile/api/HookQuestions";
		try
		{
			// answerArr must have at least four entries. With fewer, the index throws inside the
			// try, the remaining answers are left out, and the partial body is still posted.
			jsonRequest.put("cxId", Globals.getCXID());
			jsonRequest.put("answerSmokingCause", answerArr[0]);
			jsonRequest.put("answerEverQuit", answerArr[1]);
			jsonRequest.put("answerConfidence", answerArr[2]);
			jsonRequest.put("answerMotivation", answerArr[3]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		content = jsonRequest.toString();
        Log.e("Network: HookQuestions", APIUrl + "\n" + content);
		if (httpsPost(APIUrl, jsonRequest))
		{
			clearPendingCalls();
            Log.e("success", APIUrl);
		}
		else
		{
			Database db = new Database(context);
			db.addNetwork(APIUrl, content);
            Log.e("fail", APIUrl);
		}
	}

	/**
	 * Calls the MPMotivation API Call
	 */
	public void mpMotivationAPI()
	{
		String APIUrl, content;
		JSONObject jsonRequest = new JSONObject();
		// Reads the shared motivation state at call time, so the caller must have filled Globals
		// before calling.
		Globals.MPMotivation motivation = Globals.getMotivation();
		APIUrl = "https://api.example/CSHMobile/api/MPMotivation";
		try
		{
			jsonRequest.put("cxId", Globals.getCXID());
			jsonRequest.put("reason1", motivation.reason1 == null ? "" : motivation.reason1);
			jsonRequest.put("reason2", motivation.reason2 == null ? "" : motivation.reason2);
			jsonRequest.put("reason3", motivation.reason3 == null ? "" : motivation.reason3);
			jsonRequest.put("confidentLevel", motivation.confidence == null ? "" : motivation.confidence);
			jsonRequest.put("supportLevel", motivation.support == null ? "" : motivation.support);
			// The server receives only a 1 or 0 flag for whether each contact was chosen, never
			// the contact data itself.
			jsonRequest.put("person1Selected", (motivation.contact1 == null ? 0 : 1));
			jsonRequest.put("person2Selected", (motivation.contact2 == null ? 0 : 1));
			jsonRequest.put("person3Selected", (motivation.contact3 == null ? 0 : 1));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		content = jsonRequest.toString();
        Log.e("Network: MPMotivation", APIUrl + "\n" + content);
		if (httpsPost(APIUrl, jsonRequest))
		{
            Log.e("success", APIUrl);
			clearPendingCalls();
		}
		else
		{
			Database db = new Database(context);
			db.addNetwork(APIUrl, content);
            Log.e("fail", APIUrl);
		}
	}

	/**
	 * Calls the MPSmokeHist API Call
	 */
	public void mpSmokeHistAPI()
	{
		String APIUrl, content;
		JSONObject jsonRequest = new JSONObject();

		Globals.MPHistory history = Globals.getHistory();
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy h:mm  a");
		// Both quit dates must match this pattern, for example "7 Mar" followed by a four-digit
		// year. Text that does not parse throws, and every key after it in the try is missing from
		// the body that is sent.
		SimpleDateFormat quitWhenFormat = new SimpleDateFormat("d MMM yyyy"); // format of the stored quit dates
		APIUrl = "https://api.example/CSHMobile/api/MPSmokeHist";

		try
		{
			jsonRequest.put("cxId", Globals.getCXID());
			jsonRequest.put("smokingStatus", history.status == null ? "" : history.status);
			// Negative numbers act as the "unanswered" marker here and below, and are sent as an
			// empty string instead of the value.
			jsonRequest.put("moneySpend", history.spend < 0 ? "" : history.spend);
			jsonRequest.put("lastQuitWhen", history.lastQuitWhen == null ? "" : df.format(quitWhenFormat.parse(history.lastQuitWhen)));
			jsonRequest.put("lastQuitLen", history.lastQuitLen == null ? "" : history.lastQuitLen);
			jsonRequest.put("longerQuitWhen", history.longerQuitWhen == null ? "" : df.format(quitWhenFormat.parse(history.longerQuitWhen)));
			jsonRequest.put("longerQuitLen", history.longerQuitLen == null ? "" : history.longerQuitLen);
			jsonRequest.put("cigPerDay", history.perDay < 0 ? "" : history.perDay);
			jsonRequest.put("ageStartedSmoking", history.ageStarted < 0 ? "" : history.ageStarted);

			// Worked example: a stored 0 is sent as 1, a stored 1 is sent as 0, and -1 is sent as
			// "".
			jsonRequest.put("everQuit", history.everQuit < 0 ? "" : (1 - history.everQuit));  // stored answer is inverted, so send 1-x
			jsonRequest.put("longerQuit", history.longerQuit < 0 ? "" : (1 - history.longerQuit));// stored answer is inverted, so send 1-x
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		content = jsonRequest.toString();
        Log.e("Network: MPSmokeHist", APIUrl + "\n" + content);
		if (httpsPost(APIUrl, jsonRequest))
		{
			clearPendingCalls();
            Log.e("success", APIUrl);
		}
		else
		{
			Database db = new Database(context);
			db.addNetwork(APIUrl, content);
            Log.e("fail", APIUrl);
		}
	}

	/**
	 * Calls the MPQuitMethod API Call
	 */
	public void mpQuitMethodAPI()
	{
		String APIUrl, content;
		JSONObject jsonRequest = new JSONObject();

		Globals.MPMethod method = Globals.getMethod();
        // Maps stored answer indexes to text: 0 becomes "No" and 1 becomes "Yes". An index above 1
        // throws inside the try, and the keys after it are left out of the body.
        String[] answerText = {"No", "Yes"};
		APIUrl = "https://api.example/CSHMobile/api/MPQuitMethod";
		try
		{
			jsonRequest.put("cxId", Globals.getCXID());
			// A negative value means no answer, which sends an empty string instead of indexing
			// answerText.
			jsonRequest.put("planToCutDown", method.cutdown < 0 ? "" : answerText[method.cutdown]);
			jsonRequest.put("currentlyUseQuitAid", method.currentAid < 0 ? "" : answerText[method.currentAid]);
			jsonRequest.put("planUseQuitAid", method.futureAid < 0 ? "" : answerText[method.futureAid]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		content = jsonRequest.toString();
        Log.e("Network: MPQuitMethod", APIUrl + "\n" + content);
		if (httpsPost(APIUrl, jsonRequest))
		{
			clearPendingCalls();
            Log.e("success", APIUrl);
		}
		else
		{
			Database db = new Database(context);
			db.addNetwork(APIUrl, content);
            Log.e("fail", APIUrl);
		}
	}

	/**
	 * Calls the Feedback_API call
	 *
	 * @param comment user feedback text
	 */
	public void feedbackAPI(String comment)
	{
		String APIUrl, content;
		JSONObject jsonRequest = new JSONObject();
		APIUrl = "https://api.example/CSHMobile/api/Feedback";
		try
		{
			jsonRequest.put("cxId", Globals.getCXID());
			jsonRequest.put("userFeedback", comment);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		content = jsonRequest.toString();
        Log.e("Network: Feedback", APIUrl + "\n" + content);
		if (httpsPost(APIUrl, jsonRequest))
		{
			clearPendingCalls();
            Log.e("success", APIUrl);
		}
		else
		{
			Database db = new Database(context);
			db.addNetwork(APIUrl, content);
            Log.e("fail", APIUrl);
		}
	}

	/**
	 * Calls the AppStatus_API call
	 *
	 * @param statusId status ID of the application
	 */
	public void appStatusAPI(int statusId)
	{
		String APIUrl, content;
		JSONObject jsonRequest = new JSONObject();
		APIUrl = "https://api.example/CSHMobile/api/AppStatus";
		try
		{
			jsonRequest.put("cxId", Globals.getCXID());
			jsonRequest.put("statusId", statusId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		content = jsonRequest.toString();
        Log.e("Network: AppStatus", APIUrl + "\n" + content);
		if (httpsPost(APIUrl, jsonRequest))
		{
			clearPendingCalls();
            Log.e("success", APIUrl);
		}
		else
		{
			Database db = new Database(context);
			db.addNetwork(APIUrl, content);
            Log.e("fail", APIUrl);
		}
	}

	/**
	 * Calls the MPQuitDate_API
	 */
	public void mpQuitDateAPI()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy h:mm  a");
		String APIUrl, content;
		JSONObject jsonRequest = new JSONObject();
		APIUrl = "https://api.example/CSHMobile/api/MPQuitDate";
		try
		{
			jsonRequest.put("cxId", Globals.getCXID());

			// Smoking status decides which of the two date keys carries the stored quit date. Both
			// keys are always present, with one of them empty.
			String status = Globals.getHistory().status;
			String[] smokeTypeArr = Globals.MPHistory.statusArr;

			// The null check comes first because equals is called on status. For statuses matching
			// entries 3 or 4, the stored date goes out as lastCigDate and quitDate is empty. For
			// all others it is the reverse.
			if ((status != null) && ((status.equals(smokeTypeArr[3])) || (status.equals(smokeTypeArr[4]))))
			{
				jsonRequest.put("quitDate", "");
				jsonRequest.put("lastCigDate", (Globals.getQuitDate() == null) ? "" : sdf.format(Globals.getQuitDate()));
			}
			else
			{
				jsonRequest.put("quitDate", (Globals.getQuitDate() == null) ? "" : sdf.format(Globals.getQuitDate()));
				jsonRequest.put("lastCigDate", "");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		content = jsonRequest.toString();
        Log.e("Network: MPQuitDate", APIUrl + "\n" + content);
		if (httpsPost(APIUrl, jsonRequest))
		{
			clearPendingCalls();
            Log.e("success", APIUrl);
		}
		else
		{
			Database db = new Database(context);
			db.addNetwork(APIUrl, content);
            Log.e("fail", APIUrl);
		}
	}

	/**
	 * Calls the MPTrigger_API
	 */
	public void mpTriggerAPI(String triggerDesc)
	{

		String APIUrl;
		String content;
		JSONObject jsonRequest = new JSONObject();
		APIUrl = "https://api.example/CSHMobile/api/MPTrigger";
		try
		{
			jsonRequest.put("cxId", Globals.getCXID());
			jsonRequest.put("triggerDesc", triggerDesc);
			Database db = new Database(context);
			// Strategies are read from the local database for this trigger at send time, so they
			// must already be saved before this call.
			ArrayList<JSONObject> strategyList = db.getStrategies(triggerDesc);
			ArrayList<String> list = null;
			if (strategyList != null)
			{
				list = new ArrayList<String>();
				for (JSONObject strategyObj : strategyList)
				{
					// Each strategy becomes its own one-field object, and its string form is added
					// to the list, so the server gets serialized objects rather than plain names.
					JSONObject obj = new JSONObject();
					obj.put("strategyDesc", strategyObj.optString("strategyName"));
					list.add(obj.toString());
				}
			}
			// A null result from the database sends "" instead of a list, while a non-null empty
			// result sends an empty list.
			jsonRequest.put("strategies", list == null ? "" : list);
		}
		catch (Exception e)
		{
            e.printStackTrace();
		}
		content = jsonRequest.toString();

        Log.e("Network: MPTrigger", APIUrl + "\n" + content);
		if (httpsPost(APIUrl, jsonRequest))
		{
			clearPendingCalls();
            Log.e("success", APIUrl);
		}
		else
		{
			Database db = new Database(context);
			db.addNetwork(APIUrl, content);
            Log.e("fail", APIUrl);
		}
	}

	/**
	 * Calls the MPDeleteTrigger_API
	 *
	 * @param triggerDesc description of the trigger to delete
	 */
	public void mpDeleteTriggerAPI(String triggerDesc)
	{

		String APIUrl, content;
		JSONObject jsonRequest = new JSONObject();
		APIUrl = "https://api.example/CSHMobile/api/MPDeleteTrigger";
		try
		{
			jsonRequest.put("cxId", Globals.getCXID());
			jsonRequest.put("triggerDesc", triggerDesc);
			Database db = new Database(context);
			// Builds the same strategies field as the add-trigger call, so the delete request
			// names the strategies currently stored for the trigger.
			ArrayList<JSONObject> strategyList = db.getStrategies(triggerDesc);
			ArrayList<String> list = null;
			if (strategyList != null)
			{
				list = new ArrayList<String>();
				for (JSONObject strategyObj : strategyList)
				{
					JSONObject obj = new JSONObject();
					obj.put("strategyDesc", strategyObj.optString("strategyName"));
					list.add(obj.toString());
				}
			}
			jsonRequest.put("strategies", list == null ? "" : list);
		}
		catch (Exception e)
		{
            e.printStackTrace();
		}
		content = jsonRequest.toString();

        Log.e("Network:MPDeleteTrigger", APIUrl + "\n" + content);
		if (httpsPost(APIUrl, jsonRequest))
		{
			clearPendingCalls();
            Log.e("success", APIUrl);
		}
		else
		{
			Database db = new Database(context);
			db.addNetwork(APIUrl, content);
            Log.e("fail", APIUrl);
		}
	}

	/**
	 * Calls the LogTrigger_API
	 *
	 * @param trigger     description for trigger
	 * @param triggerTime time of trigger
	 * @param strategies  list of strategies
	 */
	public void logTriggerAPI(int logId, String trigger, String triggerTime, String smokeCig, String strategies, int dataMode)
	{

		String APIUrl;
		String content;
		JSONObject jsonRequest = new JSONObject();
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy h:mm  a");
		// Input times use a 24-hour clock without leading zeros. For example "14:30" on the input
		// side is sent as "2:30  PM" in the outgoing pattern.
		SimpleDateFormat inputSdf = new SimpleDateFormat("M/d/yyyy HH:mm");
		APIUrl = "https://api.example/CSHMobile/api/LogTrigger";
		try
		{
			jsonRequest.put("cxId", Globals.getCXID());
			jsonRequest.put("logId", logId);
			jsonRequest.put("trigger", trigger);
			ArrayList<String> list = null;
			if (strategies != null && strategies.length() > 0)
			{
				// Strategies come '#'-joined, as LogEditFragment saves them. An empty or null
				// string sends strategies as an empty string.
				String[] temp = strategies.split("#");
				list = new ArrayList<String>();
				for (String strategy : temp)
				{
					JSONObject obj = new JSONObject();
					obj.put("strategyDesc", strategy);
					list.add(obj.toString());
				}
			}
			jsonRequest.put("strategies", list == null ? "" : list);
			jsonRequest.put("smokeCig", smokeCig == null ? "" : smokeCig);
			// A time that does not match inputSdf throws here, so dataMode is then left out of the
			// body that is still posted.
			jsonRequest.put("triggerTime", triggerTime == null ? "" : sdf.format(inputSdf.parse(triggerTime)));
			jsonRequest.put("dataMode", dataMode);
		}
		catch (Exception e)
		{
            e.printStackTrace();
		}
		content = jsonRequest.toString();

        Log.e("Network: LogTrigger", APIUrl + "\n" + content);
		if (httpsPost(APIUrl, jsonRequest))
		{
			clearPendingCalls();
            Log.e("success", APIUrl);
		}
		else
		{
			Database db = new Database(context);
			db.addNetwork(APIUrl, content);
            Log.e("fail", APIUrl);
		}
	}

	public void phoneCallAPI()
	{

		String APIUrl;
		String content;
		JSONObject jsonRequest = new JSONObject();
		APIUrl = "https://api.example/CSHMobile/api/PhoneCall";

		try
		{
			// Only the session id is sent. The request itself is the event being recorded.
			jsonRequest.put("cxId", Globals.getCXID());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		content = jsonRequest.toString();

        Log.e("Network: PhoneCall", APIUrl + "\n" + content);
		if (httpsPost(APIUrl, jsonRequest))
		{
			clearPendingCalls();
            Log.e("success", APIUrl);
		}
		else
		{
			Database db = new Database(context);
			db.addNetwork(APIUrl, content);
            Log.e("fail", APIUrl);
		}
	}

	/**
	 * Returns false without starting a thread when there is no connection, which makes the caller
	 * queue the call. The HTTP work runs on a separate thread, but the caller still waits for it,
	 * so this method blocks for the whole request.
	 */
	private boolean httpsPost(String urlpath, String content)
	{
		// If the device is not connected, we wouldn't do posting.
		if (!isConnected())
			return false;
		// Must be reset before the worker starts, or a true left over from an earlier post would
		// be reported for this one.
		postStatus = false;
		// A new thread is required for network connectivity
		final MyRunnable run = new MyRunnable(urlpath, content);
		Thread thread = new Thread(run);
		thread.start();
		try
		{
			// Waiting here makes the call synchronous. If the waiting thread is interrupted, the
			// method returns whatever postStatus holds at that moment while the worker may still
			// be running.
			thread.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return postStatus;
	}

	/**
	 * Convenience overload for freshly built requests. Queued rows are already strings and use the
	 * String overload directly.
	 */
	private boolean httpsPost(String urlpath, JSONObject json)
	{
		String content = json.toString();
		return httpsPost(urlpath, content);
	}

	/**
	 * class MyRunnable: posts the content to the URL on a worker thread
	 *
	 */
	class MyRunnable implements Runnable
	{
		/**
		 * The target URL and the already-serialized JSON body for one POST.
		 */
		String urlpath, content;

		public MyRunnable(String urlpath, String content)
		{
			this.urlpath = urlpath;
			this.content = content;
		}

		public void run()
		{
			Message message = new Message();
			Bundle messagebundle = new Bundle();
			messagebundle.putBoolean("result", false);
			try
			{
				// Plain https connection
				URL url = new URL(urlpath);
				HttpsURLConnection conn = (HttpsURLConnection) url
						.openConnection();
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				// The body is written as UTF-8 bytes and the stream is closed before the status is
				// read, so the request is complete before the response is awaited.
				DataOutputStream wr = new DataOutputStream(
						conn.getOutputStream());
				// write the content in json
				wr.write(content.getBytes("UTF-8"));
				wr.flush();
				wr.close();

				int status = conn.getResponseCode();
				Log.e("HttpsPost", "" + status);
				// Any status outside 200 to 299 returns early and leaves postStatus false, so the
				// caller treats the call as failed and queues it.
				if (!(status >= 200 && status < 300))
				{
					return;
				}
				else
				{
					// Read the return content
					BufferedReader rd = new BufferedReader(
							new InputStreamReader(conn.getInputStream()));
					String line;
					StringBuffer response = new StringBuffer();
					// The response body is read to the end but not kept. A read error jumps to the
					// catch block and leaves postStatus false.
					while ((line = rd.readLine()) != null)
					{
						response.append(line);
					}
					rd.close();
				}

				// Reached only after a 2xx status and a full read of the response. This is the
				// only place postStatus becomes true.
				postStatus = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Checks if device is connected to network over wifi or mobile data.
	 *
	 * @return true if such a connection is active
	 */
	private boolean isConnected()
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null)
		{
			// Only Wi-Fi and mobile networks count. Any other active network type falls through to
			// false.
			if (info.getType() == ConnectivityManager.TYPE_WIFI
					|| info.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				// If the connection is available, this function would return
				// true. Sometimes, the returned value might be true even the
				// connection is unstable.
				return info.isConnected();
			}
		}
		return false;
	}

	/**
	 * Clear all the un-posted network record from database
	 */
	private void clearPendingCalls()
	{
		// Replays each stored row through the String overload of httpsPost, which never calls back
		// into this method, so a replay cannot start another replay.
		Database d = new Database(context);
		ArrayList<JSONObject> networkList = d.getNetworks();
		if (networkList != null)
		{
			for (JSONObject network : networkList)
			{
				int networkId = network.optInt("networkId");
				String APIUrl = network.optString("APIUrl");
				String content = network.optString("content");
				// A row is deleted only when its own post succeeds. Failed rows stay for the next
				// replay, and a lost connection partway through leaves the remaining rows unsent.
				if (httpsPost(APIUrl, content))
					d.deleteNetwork(networkId);
			}
		}
		// The Database is closed after the loop, including when getNetworks returned null.
		d.close();
	}
}
