/*
 * Runs a whiteboard sharing session. startShare parses the share notice off the main thread, opens
 * or closes the WebSocket the notice names and reports the outcome on a MessageBus. All socket
 * events and outgoing text pass through one ThreadedHandler, whose HandlerCallback dispatches by
 * message code, so heartbeat, reconnect and message handling share that thread. Incoming type 1
 * messages are batched before posting. Other types may trigger a request for all lines and are
 * posted one at a time. The pendingOpen flag links a share start to the later socket open and
 * decides whether the open message or the base message is sent.
 */
package com.valvirex.sdk.module.whiteboard;

import android.log.L;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.ThreadedHandler;

import com.valvirex.bus.Message2;
import com.valvirex.bus.MessageBus;
import com.valvirex.sdk.model.BaseMessage;
import com.valvirex.sdk.model.PageListMessage;
import com.valvirex.sdk.model.ResourceShareStartData;
import com.valvirex.sdk.model.WhiteBoardOpMessage;
import com.valvirex.util.JsonUtil;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * whiteboard manager to manager websocket to connect messate
 */
public class WhiteBoardManager {


    /**
     * One worker thread, shared with the WebSocketClient; socket events and outgoing text are
     * processed on it in posting order.
     */
    private ThreadedHandler workHandler;

    /**
     * Set by startShare before it connects; onConnected consumes it to send the open message
     * instead of the base message.
     */
    private boolean pendingOpen = false;

    private WebSocketClient socketClient;

    /**
     * Receives results by code: 15001 for single messages, 15005 for batches, 15002 when a share
     * starts, 15003 when it fails or stops.
     */
    private MessageBus eventListener;
    /**
     * The last parsed share notice, replaced on each handleResponse call.
     */
    private ResourceShareStartData startData;

    /**
     * Type 1 messages waiting to be posted as one batch; the field is replaced rather than cleared
     * after each flush.
     */
    private ArrayList<String> pendingMessages;

    /**
     * Dispatches worker-thread messages by code: 1 to 6 come from WebSocketClient, 101 and 3048
     * from this manager's own methods, and 102 from the buffering timer.
     */
    public class HandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    sendKeepAlive();
                }
                break;
                case 2: {
                    onKeepAliveTimeout();
                }
                break;
                case 3: {
                    onDisconnected(msg);
                }
                break;
                case 4: {
                    reconnect();
                }
                break;
                case 5: {
                    onConnected();
                }
                break;
                case 101: {
                    forwardText(msg);
                }
                break;
                case 6: {
                    onTextArrived(msg);
                }
                break;
                case 102: {
                    flushBuffer();
                }
                break;
                case 3048: {
                    pendingOpen = true;
                }
                break;

            }
            // Returns false for every code, which reports the message to the Handler as not fully
            // handled.
            return false;
        }

        private void sendKeepAlive() {
            socketClient.sendPing();
        }

        private void onKeepAliveTimeout() {
            socketClient.checkPongTimeout();
        }

        private void onDisconnected(Message msg) {
            socketClient.onDisconnected();
        }

        private void reconnect() {
            socketClient.reconnect();
        }


        private void onConnected() {

            // Marks the socket connected and starts pings before anything is sent. It then sends
            // the open message when a share start is pending and a type 6 base message otherwise.
            socketClient.startHeartbeat();

            if (pendingOpen) {
                L.i("ShareModule", "open white board");
                sendOpenMessage();
            } else {
                sendBaseMessage();
            }
            // Cleared after either branch, so a later reconnect sends only the base message unless
            // a new start sets the flag again.
            pendingOpen = false;

        }

        private void forwardText(Message msg) {
            socketClient.sendText((String) msg.obj);
        }

        private void onTextArrived(Message msg) {

            L.i("WhiteBoard handle text arrival-->: " + msg.obj.toString());
            String text = (String) msg.obj;
            try {

                // Parsed as BaseMessage only to read the type; the same text is parsed again into
                // the concrete class below.
                BaseMessage message = JsonUtil.toObject(text, BaseMessage.class);

                if (message == null) {
                    return;
                }

                if (1 == message.getType()) {
                    // Type 1 messages are batched and never posted as 15001.
                    bufferMessage(text);
                } else {
                    switch (message.getType()) {
                        case 0: {
                            WhiteBoardOpMessage messageOp = JsonUtil.toObject(text, WhiteBoardOpMessage.class);
                            // A type 0 message with a URL asks for all lines and then falls
                            // through to the page list check, which can send a second request.
                            if (messageOp.getUrl() != null) {
                                requestAllLines();
                            }
                        }
                        // falls through to the page list check
                        case 7:
                            PageListMessage pageListMessage = JsonUtil.toObject(text, PageListMessage.class);
                            // Requests all lines only when the page list p is non-empty and the
                            // index c falls inside it; e.g. with three pages, c = 2 passes and c =
                            // 3 does not.
                            if (pageListMessage.getP() != null && !pageListMessage.getP().isEmpty() && pageListMessage.getC() >= 0 && pageListMessage.getC() < pageListMessage.getP().size()) {
                                requestAllLines();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every message other than type 1 is posted as 15001 with its raw text,
                    // whether or not a request was sent.
                    eventListener.post(Message2.obtain(15001, text));
                }
            } catch (Exception e) {
                // A parse or send failure drops the message after logging it.
                L.i("handle whiteboard data on Exception");
            }
        }

        private void bufferMessage(String text) {
            // Each arrival cancels the pending flush, so a burst is delivered 200 ms after its
            // last message rather than after its first.
            workHandler.removeMessages(102);
            pendingMessages.add(text);
            // A batch that reaches 513 entries is flushed at once instead of waiting for the
            // timer.
            if (pendingMessages.size() > 512) {
                flushBuffer();
            } else {
                workHandler.sendEmptyMessageDelayed(102, 200);
            }
        }

        private void flushBuffer() {
            // The list itself is handed to receivers, not a copy, which is why the field gets a
            // new list instead of being cleared.
            eventListener.post(Message2.obtain(15005, pendingMessages));
            //keep array list, this array is read by others
            pendingMessages = new ArrayList<>();

        }


        private void sendOpenMessage() {
            L.i("ShareModule", "openWhiteBoard() called");
            WhiteBoardOpMessage message = new WhiteBoardOpMessage("wb/0",
                    1,
                    "1280x720");

            // Builds the open request by hand: url is written as JSON null when absent, and media
            // and prop are added only when a url exists.
            JSONObject obj = new JSONObject();
            try {
                obj.put("type", message.getType());
                if (message.getUrl() == null) {
                    obj.put("url", JSONObject.NULL);
                } else {
                    obj.put("url", message.getUrl());
                }
                if (message.getUrl() != null) {
                    obj.put("media", message.getMedia());
                    obj.put("prop", message.getProp());
                }
                socketClient.sendText(obj.toString());
            } catch (JSONException jsonE) {
                socketClient.sendText(null);
            }
        }


        private void sendBaseMessage() {
            // Type 6 is the same message that sendStopMessage sends.
            BaseMessage baseMessage = new BaseMessage(6);
            socketClient.sendText(JsonUtil.toJson(baseMessage));
        }

        private void requestAllLines() {
            L.i("ShareModule", "getAllLines() called");
            // Sends a bare type 3 message; its JSON is built twice, once for the log and once to
            // send.
            BaseMessage baseMessage = new BaseMessage(3);
            L.i("whiteboard wang get All line: " + JsonUtil.toJson(baseMessage));
            socketClient.sendText(JsonUtil.toJson(baseMessage));

        }

    }


    public WhiteBoardManager(MessageBus listener) {
        this.eventListener  = listener;
        // The WebSocketClient posts to this same handler, so socket callbacks and the
        // HandlerCallback run on one thread.
        workHandler = ThreadedHandler.create("white board handler thread", 10, new HandlerCallback());
        socketClient = new WebSocketClient(workHandler);
        pendingMessages = new ArrayList<>();
    }


    public void startShare(String deviceNumber, String whiteBoardInfo) {

        // Parsing and handleResponse run on an io thread and the result arrives on the main
        // thread; a null or empty map is filtered out, so nothing is reported for it.
        Observable.just(whiteBoardInfo).subscribeOn(Schedulers.io()).map((String s) -> parseMap(s))
                .filter((Map map) -> isMapNonEmpty(map)).flatMap((Map map) -> handleResponse(deviceNumber, map))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                onResponse((ResourceShareStartData) o);
            }

            public void onResponse(ResourceShareStartData startData) {

                // Only the action "start" posts 15002; a missing action or any other action posts
                // 15003 and closes the socket.
                if (startData != null && !TextUtils.isEmpty(startData.getAction())) {

                    if ("start".equals(startData.getAction())) {
                        eventListener.post(Message2.obtain(15002));
                        return;
                    }
                }
                eventListener.post(Message2.obtain(15003));
                socketClient.disconnect();

            }
        }, new Consumer() {

            @Override
            public void accept(Object o) throws Exception {
                onError((Throwable) o);
            }

            public void onError(Throwable throwable) {
                // Pipeline failures, such as a bad status or a parse error, end here and are only
                // logged; the bad-status case has already posted 15003.
                L.i("WhiteBoard get Error: " + throwable.getMessage());
            }

        });

    }

    private Map parseMap(String s) throws Exception {
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();

        // Parses the share notice as a map of strings, from which callIndex, whiteboardData and
        // whiteboardReason are read below.
        return (Map) JsonUtil.toObject(s, type);
    }

    private static boolean isMapNonEmpty(Map map) throws Exception {
        return map != null && !map.isEmpty();
    }

    private ObservableSource handleResponse(String deviceNum, Map map) throws Exception {

        String callIndex = (String) map.get("callIndex");
        String white = (String) map.get("whiteboardData");
        String reason = (String) map.get("whiteboardReason");
        L.i("WhiteBoard-- " +
                "[callIndex]: " + callIndex + "[whiteboardData]: " + white +
                "[reason]: " + reason);
        // startData is parsed before the status check, so it is stored even when the share is
        // rejected.
        startData = JsonUtil.toObject(white, ResourceShareStartData.class);

        // The status match ignores case, so "status_ok" also passes; any other reason disconnects,
        // posts 15003 and ends the stream with an error.
        if (!"STATUS_OK".equalsIgnoreCase(reason)) {
            socketClient.disconnect();
            eventListener.post(Message2.obtain(15003));
            return Observable.error(new Exception());
        }
        if ("start".equals(startData.getAction())) {
            // Set before connecting, so whichever path follows, a later code 5 or the direct send
            // below, the open message is what gets sent.
            pendingOpen = true;
            connectWebSocket(deviceNum, startData);
        } else if ("stop".equals(startData.getAction())) {
            socketClient.disconnect();
        }

        return Observable.just(startData);

    }

    private void connectWebSocket(String deviceNum, ResourceShareStartData startData) {
        // Without a url nothing is connected and nothing is sent.
        if (startData.getUrl() == null || startData.getUrl().isEmpty()) return;
        StringBuilder builder = new StringBuilder();
        // The url is used as given, with "&uid=" and the device number appended; e.g. device 1001
        // adds "&uid=1001".
        builder.append(startData.getUrl());
        builder.append("&uid=");
        builder.append(deviceNum);
        try {
            URI uri = new URI(builder.toString());
            // connect returns false when a connection to this URI is already open or pending, and
            // the open message is then sent at once over it instead of waiting for code 5.
            if (!socketClient.connect(uri)) {
                //连接没有发生，这种情况下将open直接发出
                if (pendingOpen) {
                    pendingOpen = false;
                    openWhiteBoard2();
                } else {
                    sendStopMessage();
                }
            }

        } catch (URISyntaxException ex) {
            // A malformed URI is only logged, and the share goes on without a connection.
            L.w("fail to construct uri for " + builder.toString());
        }
    }

    private void sendStopMessage() {
        BaseMessage baseMessage = new BaseMessage(6);
        socketClient.sendText(JsonUtil.toJson(baseMessage));
    }

    public void sendRawMessage(String message) {
        // Queued as code 101, so the text is sent from the worker thread in order with other
        // socket traffic.
        Message msg = Message.obtain();
        msg.what = 101;
        msg.obj = message;
        if (workHandler != null) {
            workHandler.sendMessage(msg);
        } else {
            L.i("ShareModule", "destroy has been called, handler is null");
        }
    }

    /**
     * mark the white board to be opened once the socket is connected
     */
    private void requestOpen() {
        Message msg = Message.obtain();
        // Code 3048 only sets pendingOpen on the worker thread; the open message goes out with the
        // next code 5.
        msg.what = 3048;
        if (workHandler != null) {
            workHandler.sendMessage(msg);
        } else {
            L.i("ShareModule", "destroy has been called, handler is null");
        }
    }

    /**
     * open white board
     */
    private void openWhiteBoard2() {
        // Builds the same JSON as sendOpenMessage but runs on the calling thread, which is the io
        // thread when reached from connectWebSocket.
        L.i("ShareModule", "openWhiteBoard() called");
        WhiteBoardOpMessage message = new WhiteBoardOpMessage("wb/0",
                1,
                "" + 1280 + "x" + 720);

        JSONObject obj = new JSONObject();
        try {
            obj.put("type", message.getType());
            if (message.getUrl() == null) {
                obj.put("url", JSONObject.NULL);
            } else {
                obj.put("url", message.getUrl());
            }
            if (message.getUrl() != null) {
                obj.put("media", message.getMedia());
                obj.put("prop", message.getProp());
            }
            socketClient.sendText(obj.toString());
        } catch (JSONException jsonE) {
            socketClient.sendText(null);
        }
    }

}
