/*
 * Connects an Android app to a WebSocket server, streams the microphone to it and keeps a local
 * JSON list of intent entries in step with the server's messages. connectWSSandAutenticate opens
 * the socket, onOpen sends the device id and key, and an auth success reply starts a recording
 * thread that sends each 20 ms PCM chunk as a binary frame behind a 14-byte header. Incoming prs
 * messages are merged into _prsData through invalidatePrsItem and mergePrsIncrementalUpdate, with
 * _dataKeyLookup remembering which id replaced which, and cmd messages delete items; both report
 * the full data and the message through callbacks. Connection failures are retried with doubling
 * delays up to a limit, and a registered activity and feedback bar view show connection state,
 * volume and speech scores on the UI thread. Callbacks and the feedback bar should be registered
 * before connecting, because messages that arrive earlier skip them.
 */
package com.pelnovik.simboalphahelper

import android.app.Activity
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.abs
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class PelnovikAlphaHelper(opt_params: Map<String, String>){

    /**
     * Sent as the ver field of the authentication message in onOpen.
     */
    private var ver_date:String = "20210616.3"
    private var _devId:String = ""
    private var _authKey:String = ""
    private var _simWSSUrl1 = ""
    /**
     * Set only by disConnectHelper. While it is true, onWSSConnectionFail returns at once, so no
     * reconnect is scheduled and no failure UI is shown.
     */
    var _isClosed:Boolean = false
    private var _isInternalApp = false

    /**
     * Each callback is optional and is invoked with ?., so an unset one is skipped.
     * _wssMsgCallBack and _updateFullEmr run on the OkHttp listener thread and _volLevelCallBack
     * runs on the recording thread, so UI work inside them has to be posted to the main thread.
     */
    private var _wssMsgCallBack: ((String) -> Unit)? = null
    private var _wssErrCallBack:((String) -> Unit)? = null
    private var _errCallBack:((String) -> Unit)? = null
    private var _alertCallBack: ((String) -> Unit)? = null
    private var _volLevelCallBack:((Int) -> Unit)? = null
    private var _updateFullEmr: ((String) -> Unit)? = null

    //WebSocket Object
    private var _simWSSObj1: WebSocket? = null

    //audio parameters
    @Volatile private var isMute: Boolean = false
    @Volatile private var isRecording: Boolean = false
    /**
     * Reading this before the first recorder exists throws UninitializedPropertyAccessException,
     * which resetWSSObj and onWSSConnectionSuccess catch around release.
     */
    @Volatile private lateinit var _audioRecObj: AudioRecord
    private val  sampleRate  =16000
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    /**
     * Bytes per 20 ms chunk: 16000 samples/s × 20 / 1000 = 320 mono samples, and × 2 bytes per
     * 16-bit sample gives 640 bytes. The value is used both as the AudioRecord buffer size and as
     * the length of each read.
     */
    private val buffSizeof20ms = (sampleRate * 20 /1000 )*2

    //backoff parameters
    private var _micBackoffInitialTime:Long = 1000
    /**
     * Reconnect delays start at _micBackoffInitialTime and double after each scheduled retry. With
     * 1000 and 8000 the retries wait 1000, 2000 and 4000 ms; after that 8000 is not below the
     * maximum, so the failure is reported as retry_exceeds. Only onWSSConnectionFail changes
     * _micBackoffTime.
     */
    private var _micBackoffMaxTime: Long = 8000
    private var _micBackoffTime:Long = _micBackoffInitialTime

    //-----feedback parameter-----
    private var _colorEndcoding:Map<String, String> = mapOf("0" to "grey", "1" to "red", "2" to "darkorange", "3" to "yellow", "4" to "yellowgreen", "5" to "darkgreen")
    //time interval for looking back in score average
    private var _scoreAvgResetTimeMS = 10000
    //total number of score sample in timeAvgResetTimeMS
    private var _scoreAvgResetSampleCount = 2
    //overall rank score in Time interval
    private var _totalRankScore = arrayListOf(0, 0)
    //overall language score in Time interval
    private var _totalEngScore = arrayListOf(1, 1)
    //overall speaking fast score in Time interval
    private var _totalFastScore = arrayListOf(0, 0)
    //maximum possible score of Stt Score
    private var _maxSTTScore = 0
    //track starting of Time interval
    private var _scoreIntialTime = 0
    /**
     * Milliseconds added to System.currentTimeMillis() for the timestamp in each audio chunk
     * header; set through setWSSLocalTimeDiff.
     */
    private var _timeDiffSC = 0

    //UI Callback Handlers
    internal var _activity:Activity? = null
    /**
     * Both are set by registerFeedbackBar. While _activity is null, every runOnUiThread block in
     * this class is skipped, including stt scoring and sts.* handling in updateFeedbackonResp.
     */
    internal var _feedBackBarView:PelnovikFeedBackBarView? = null

    /**
     * Maps a data item id to {last_data_id, last_intent_id, last_intent}. It is written by
     * onPrsItemIncrementUpdate and invalidatePrsItem, and read to decide which incoming items to
     * skip and which earlier ids an update replaced.
     */
    private var _dataKeyLookup = JSONObject()

    /**
     * The full local data: an array of {intent, data:[items, each with an id]} entries. The
     * incremental merge, invalidation and delete commands change it in place, and updatePrsData
     * replaces it wholesale.
     */
    private var _prsData = JSONArray()

    /**
     * Name placed into the LED status messages; it can be overridden with replace_pelnovik_text.
     */
    private var _pelnovikTxtUI = "Pelnovik"
    /**
     * Last known button, prs and LED states. Initial values may come from opt_params, the server's
     * sts.* fields overwrite them, and the button state picks byte 11 of every audio header.
     */
    private var _btnMaintainedState = "resume"
    private var _prsMaintainedState = "checkout"
    private var _ledMaintainedState = "listening"


    //Constant Variables
    private val _prsStateCheckout = "checkout"
    private val _prsStateInit = "init"
    private val _btnStatePause = "pause"
    private val _btnStateResume = "resume"
    private val _btnStateInit = "init"
    private val _ledStateListening = "listening"
    private val _ledStateConnected = "connected"
    private val _ledStateDisconnected = "disconnected"
    private val _ledStateFailed = "failed"
    private val _ledStateInit = "init"
    /**
     * Last status message set by showRedIndicator or showGreenIndicator; it is internal, so other
     * classes in this module can read it.
     */
    internal var _ledToastMsg =""
    /**
     * Keys "0" to "5" select the speech clarity icon, and updateSpeechClarityUI never produces
     * "3". A map passed to registerFeedbackBar must contain every key that can be looked up,
     * because the lookups use !!.
     */
    internal var _speechDrawable:Map<String, Int> = mapOf("0" to R.drawable.grey_speech, "1" to R.drawable.red_speech, "2" to R.drawable.orange_speech, "3" to R.drawable.yellow_speech, "4" to R.drawable.green_speech, "5" to R.drawable.dark_green_speech)
    private var _languageNotSuppDrawable = R.drawable.language_not_supported
    private var _speakingFastDrawable = R.drawable.speech_fast



    /**
     * Groups of interchangeable spellings of dosage forms and units; createItemTypePoss uses each
     * group to build alternative forms of a lookup string. LIQUID appears in two groups, so it
     * expands through both.
     */
    private val _medTypePoss: ArrayList<ArrayList<String>> = arrayListOf(arrayListOf("TAB","TABLETS","TABS","TABLET"),arrayListOf("SYRUP","SYP","SYR","LIQUID"),arrayListOf("CAP","CAPSULE","CAPSULES","CAPS"),arrayListOf("DPS","DROP","DROPS"),arrayListOf("INJ","INJECTION","INJECTIONS","IV","IM"),arrayListOf("OINT","OINTMENT","OINTMENTS"),arrayListOf("PWD","POWDER","POWDERS","POWD"),arrayListOf("GRANULES","GRAN"),arrayListOf("CREAM","CRM"),arrayListOf("LOTION","LTN"),arrayListOf("INH","INHALER"),arrayListOf("SUPPOSITORY","SUPP"),arrayListOf("VACCINE","VACC"),arrayListOf("NEB","NEBULIZER","NEBULISER","NEBULIZATION","NEBULISATION"),arrayListOf("PESSARY","PESS"),arrayListOf("RESPULE","RESP"),arrayListOf("SOLUTION","SOLN"),arrayListOf("AMPULES","AMP"),arrayListOf("EXPECTORENT","EXP"),arrayListOf("LIQUID","LIQD"),arrayListOf("SUSPENSION","SUSP"),arrayListOf("SACHET","SACH"),arrayListOf("VITAMIN","VIT"),arrayListOf("VAGINAL","VAG"),arrayListOf("GRAM","GM","GRAMS","GMS"),arrayListOf("N","NASAL"))


    /**
     * A missing devId, authKey or wssUrl1 becomes the text "null", because toString() on a null
     * map value returns that rather than an empty string. prs_data must be JSON array text, or the
     * JSONArray constructor throws out of the constructor. isInternalApp becomes true only for the
     * text true, ignoring case.
     */
    init {
        _devId = opt_params["devId"].toString()
        _authKey = opt_params["authKey"].toString()
        _simWSSUrl1 = opt_params["wssUrl1"].toString()

        if(opt_params.containsKey("btn")){_btnMaintainedState = opt_params["btn"].toString()}
        if(opt_params.containsKey("prs")){_prsMaintainedState = opt_params["prs"].toString()}
        if(opt_params.containsKey("led")){_ledMaintainedState = opt_params["led"].toString()}
        if(opt_params.containsKey("prs_data")){
            _prsData = JSONArray(opt_params["prs_data"].toString())
        }
        if(opt_params.containsKey("isInternalApp")){_isInternalApp = opt_params["isInternalApp"].toString().toBoolean()}
        if(opt_params.containsKey("replace_pelnovik_text")){_pelnovikTxtUI = opt_params["replace_pelnovik_text"].toString()}
    }

    /**
     * Only opens the socket. Authentication is sent by the listener's onOpen, and recording starts
     * when the server answers with auth success.
     */
    fun connectWSSandAutenticate(){
        connectWSS1()
    }

    fun onWSSMessage(callback: (String) -> Unit) {
        _wssMsgCallBack = callback
    }

    fun onWSSError(callback: (String) -> Unit) {
        _wssErrCallBack = callback
    }

    fun onError(callback: (String) -> Unit) {
        _errCallBack = callback
    }

    fun onAlertMsg(callback: (String) -> Unit) {
        _alertCallBack = callback
    }

    fun onUpdateGetFullEMR(callback: (String) -> Unit) {
        _updateFullEmr = callback
    }

    fun onVolumeLevelChange(callback: (Int) -> Unit) {
        _volLevelCallBack = callback
    }

    /**
     * Throws NullPointerException when no socket is open, for example before connecting or after
     * resetWSSObj. Otherwise it returns OkHttp's result, which is false when the socket is closing
     * or closed, or its outgoing queue is full.
     */
    fun send(cmd: String): Boolean {
        return _simWSSObj1!!.send(cmd)
    }

    fun setWSSLocalTimeDiff(timediff:Int){
        _timeDiffSC = timediff
    }

    fun muteAudio() {
        isMute = true
    }

    fun unMuteAudio() {
        isMute = false
    }

    //function is used get data from module
    fun getFullEmrData():String{
        return _prsData.toString()
    }

    /**
     * Replaces the whole local array with the prs field of the given object. _dataKeyLookup is
     * left as it is, and no full-data or message callback fires. Invalid JSON or a missing prs key
     * is reported through _errCallBack and keeps the old data; a prs value that is not an array
     * makes getJSONArray throw to the caller.
     */
    fun updatePrsData(data:String){
        val jsonData:JSONObject
        try {
            jsonData = JSONObject(data)
        } catch (e: Exception) {
            _errCallBack?.invoke("Error Updating PRS Data:  Data is not in proper format")
            return
        }

        if(!jsonData.has("prs")){
            _errCallBack?.invoke("Error Updating PRS Data:  Data is not in proper format")
            return
        }
        _prsData = jsonData.getJSONArray("prs")
    }

    /**
     * Both arguments are spliced in unquoted, so each must already be JSON text, such as a JSON
     * array for context_list and a quoted string for typed_text. The message goes through send, so
     * a socket must be open.
     */
    fun typedEntryFeedback(context_list:String, typed_text:String){
        val toSend = "{\"typedEntryFeedback\": {\"context_list\": $context_list, \"typed_text\": $typed_text}}"
        send(toSend)
    }

    /**
     * The activity is always replaced, while null optional arguments keep the current view and
     * drawables. The last step posts the view setup to the UI thread.
     */
    fun registerFeedbackBar(activity:Activity, feedBackBarView:PelnovikFeedBackBarView?, speechClarityDrawable: Map<String, Int>?, langNotSupportdrawable:Int?, speakingFastDrawable: Int?){
        _activity = activity
        if (feedBackBarView!=null) _feedBackBarView = feedBackBarView
        if (speechClarityDrawable!=null) _speechDrawable = speechClarityDrawable
        if (langNotSupportdrawable!=null) _languageNotSuppDrawable = langNotSupportdrawable
        if (speakingFastDrawable!=null) _speakingFastDrawable = speakingFastDrawable

        //setup icons and click listener
        setUpIconLabelsAndClickListener()
    }

    /**
     * Closes the socket and stops recording but leaves _isClosed false. disConnectHelper sets
     * _isClosed first, so failure callbacks that arrive afterwards cannot schedule a reconnect.
     */
    fun disConnectWSS(){
        resetWSSObj()
    }

    fun disConnectHelper(){
        _isClosed = true
        resetWSSObj()
    }

    /**
     * Matches lookupStr, ignoring case, against every value of lookupList, using each variant from
     * createStrPossibilities. A value matches when it equals the variant, when either contains the
     * other as a whole word, or when either contains the other as a substring. Example: "650mg"
     * gives the variants "650mg", "650" and "650 mg"; a value "Paracetamol 650" splits into words
     * that include "650", so its entry is returned. The result holds every matching key with its
     * original value, and is empty when nothing matches.
     */
    fun lookupPrsItem(lookupStr:String, lookupList:HashMap<String, String>):HashMap<String, String>{
        val resKeys = HashMap<String, String>()
        var i:Int = 0
        val strPosiblities = createStrPossibilities(lookupStr)
        while (i < strPosiblities.size) {
            val itemPoss = strPosiblities[i]
            for ((itemKey, itemVal) in lookupList) {
                if(itemVal.lowercase(Locale.getDefault()) == itemPoss || itemVal.lowercase(Locale.getDefault()).split(" ").contains(itemPoss) || itemPoss.split(" ").contains(itemVal.lowercase(Locale.getDefault())) || itemVal.lowercase(Locale.getDefault()).contains(itemPoss) || itemPoss.contains(itemVal.lowercase(Locale.getDefault()))){
                    resKeys[itemKey] = itemVal
                }
            }
            i++
        }
        return if (resKeys.size > 0 ) resKeys else HashMap<String, String>()
    }

    /**
     * The regex finds a number directly followed by letters, as in "650mg". The list starts with
     * the lowercased text and its expansions. It then adds the number alone ("650") and the number
     * and letters split by a space ("650 mg"), each with its own expansions, unless already
     * present. Text without such a token yields the original string both times, so nothing more is
     * added.
     */
    private fun createStrPossibilities(itemStr:String):ArrayList<String>{
        var possibleValues = ArrayList<String>()
        val lowercaseStr = itemStr.lowercase(Locale.getDefault())
        possibleValues = createItemTypePoss(lowercaseStr,possibleValues)
        if(!possibleValues.contains(Regex("\\b([0-9]+)([a-z|A-z]+)\\b").replace(lowercaseStr,"\$1"))){
            possibleValues = createItemTypePoss(Regex("\\b([0-9]+)([a-z|A-z]+)\\b").replace(lowercaseStr,"\$1"), possibleValues)
        }
        if(!possibleValues.contains(Regex("\\b([0-9]+)([a-z|A-z]+)\\b").replace(lowercaseStr,"\$1 \$2"))){
            possibleValues = createItemTypePoss(Regex("\\b([0-9]+)([a-z|A-z]+)\\b").replace(lowercaseStr,"\$1 \$2"), possibleValues)
        }
        return possibleValues

    }

    /**
     * Adds itemStr to itemList. Then, for each group with an entry that matches the whole of
     * itemStr (matches() needs the full string), it adds the string with that word replaced by
     * each other spelling in the group. Example: "tab" adds "tablets", "tabs" and "tablet", while
     * "dolo tab" matches no group and is added unchanged. Strings already in the list are not
     * added again, and the list is changed in place and returned.
     */
    private fun createItemTypePoss(itemStr: String,itemList:ArrayList<String>):ArrayList<String>{
        itemList.add(itemStr)
        var i:Int = 0
        while (i < _medTypePoss.size) {
            val medTypeItemList = _medTypePoss[i]
            var medIndex = -1
            var medItem = 0
            while(medItem<medTypeItemList.size){
                if(Regex("\\b${medTypeItemList[medItem].lowercase(Locale.getDefault())}\\b").matches(itemStr)){
                    medIndex = medItem
                    break
                }
                medItem += 1
            }

            if(medIndex == -1){
                i+=1
                continue
            }

            var medTypeItem = 0
            while(medTypeItem<medTypeItemList.size){
                if(!(itemList.contains(Regex("\\b${medTypeItemList[medIndex].lowercase(Locale.getDefault())}\\b").replace(itemStr,medTypeItemList[medTypeItem].lowercase(Locale.getDefault()))) || medTypeItem==medIndex)){
                    itemList.add(Regex("\\b${medTypeItemList[medIndex].lowercase(Locale.getDefault())}\\b").replace(itemStr,medTypeItemList[medTypeItem].lowercase(Locale.getDefault())))
                }
                medTypeItem+=1
            }
            i+=1
        }
        return itemList
    }

    /**
     * The order matters: isRecording goes false first so the recording loop exits, then the
     * recorder is released and the socket is closed with the normal-closure code 1000. Clearing
     * _simWSSObj1 makes connectWSS1 open a fresh socket and stops the recording loop from sending.
     */
    internal fun resetWSSObj() {
        isRecording = false
        try{
            _audioRecObj.release()
        }catch (e:UninitializedPropertyAccessException){}
        _simWSSObj1?.close(1000, "close request")
        _simWSSObj1 = null
    }

    /**
     * When a socket already exists, this only restarts recording and sends no new authentication.
     * An empty URL is reported through _errCallBack, or printed when no callback is set. The
     * device id is appended as the dev query parameter.
     */
    private fun connectWSS1() {
        if (_simWSSObj1 != null) {
            //connection already runnig
            onWSSConnectionSuccess()
            return
        }
        try {
            if (_simWSSUrl1.length == 0 ){
               if (_errCallBack != null){
                   _errCallBack?.invoke("Please provide correct url!!")
               } else {
                   println("Please provide correct url!!")
               }
                return
            }
            val client = OkHttpClient()
                val request = Request.Builder().url(_simWSSUrl1+"?dev="+_devId).build()

            _simWSSObj1 = client.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)

                    // This check runs after the socket has opened. With empty credentials no
                    // authentication is sent, and only _wssErrCallBack hears of it.
                    if (_devId.isEmpty() || _authKey.isEmpty()) {
                        _wssErrCallBack?.invoke("DevId or Authkey is empty!")
                        return
                    }
                    // The authentication message carries the fixed resume, listening and checkout
                    // states, not the maintained ones.
                    webSocket.send("{\"dev\":\"$_devId\",\"key\":\"$_authKey\",\"client\":\"android\",\"ver\":\"$ver_date\",\"sts.btn\":\"$_btnStateResume\",\"sts.led\":\"$_ledStateListening\",\"sts.prs\":\"$_prsStateCheckout\"}")
                }

                // Every text frame goes to onWSSMessageHandler on OkHttp's listener thread.
                override fun onMessage(webSocket: WebSocket, text: String) {
                    onWSSMessageHandler(text)
                    super.onMessage(webSocket, text)
                }

                // Any transport failure, including a failed connect, goes into the retry logic.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    super.onFailure(webSocket, t, response)
                    onWSSConnectionFail()
                }

                // A reason containing _noretry ends the session without reconnecting: the socket
                // and recorder are torn down, and the LED shows disconnected and the retry button
                // appears only when _wssErrCallBack is set. Any other close reason is handled as a
                // failure and retried.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    if (reason.contains("_noretry")) {
                        resetWSSObj()
                        if (_wssErrCallBack != null){
                            onNoRetryWSSConnFail(reason)
                        }
                    }
                    else {
                        onWSSConnectionFail()
                    }
                    super.onClosing(webSocket, code, reason)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    super.onClosed(webSocket, code, reason)
                }

            })
        } catch (e: IOException) {
            // An IOException is only printed. An exception whose message mentions an unexpected
            // url is reported like an empty URL, and other exceptions are ignored.
            e.printStackTrace()
        } catch (e: Exception) {
            if (e.message!!.contains("unexpected url")) {
                if (_errCallBack != null){
                    _errCallBack?.invoke("Please provide correct url!!")
                } else {
                    println("Please provide correct url!!")
                }
            }
        }
    }

    /**
     * Does nothing after disConnectHelper. Otherwise it tears down the session and hides the retry
     * button. It then either schedules connectWSS1 on the main looper after the current backoff
     * and doubles the backoff, or, once the backoff reaches the maximum, reports retry_exceeds.
     * Example: the first three failures retry after 1000, 2000 and 4000 ms, and the fourth finds
     * 8000 and stops retrying.
     */
    private fun onWSSConnectionFail() {
        if (_isClosed) {
            return
        }
        resetWSSObj()
        hideRetryConnBtn()
        if (_micBackoffTime < _micBackoffMaxTime) {
            // The delayed connectWSS1 runs on the main thread; if a socket exists by then, it only
            // restarts recording.
            Handler(Looper.getMainLooper()).postDelayed({connectWSS1()}, _micBackoffTime)
            _micBackoffTime *= 2
            allDeviceStateVisualHandling(_ledStateDisconnected, _btnMaintainedState, _prsMaintainedState)
        } else {
            //microphone retry failed
            if (_wssErrCallBack != null){
                // _wssErrCallBack therefore receives retry_exceeds twice: once inside
                // onNoRetryWSSConnFail and once from the next line.
                onNoRetryWSSConnFail("retry_exceeds")
                _wssErrCallBack?.invoke("retry_exceeds")
            }
        }
    }

    /**
     * Shows the disconnected LED and the retry button, and passes the reason to _wssErrCallBack.
     * The maintained button and prs states stay unchanged.
     */
    private fun onNoRetryWSSConnFail(reason: String) {
        allDeviceStateVisualHandling(_ledStateDisconnected, _btnMaintainedState, _prsMaintainedState)
        showRetryConnBtn()
        _wssErrCallBack?.let { it(reason) }
    }

    /**
     * Each call creates a new AudioRecord and executor, releasing the previous recorder, whose loop
     * then ends. While muted, nothing is read or sent.
     */
    private fun onWSSConnectionSuccess() {
        try{
            _audioRecObj.release()
        }catch (e:UninitializedPropertyAccessException){}
        val audioRecObj = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, buffSizeof20ms)
        _audioRecObj = audioRecObj
        isRecording = true
        val recordingExecutor = Executors.newSingleThreadExecutor()
        recordingExecutor.execute {
            audioRecObj.startRecording()
            val mBuffer = ByteArray(buffSizeof20ms)
            // The identity check ends this loop as soon as a later call installs a new recorder,
            // even if that call has set isRecording true again.
            while (isRecording && _audioRecObj == audioRecObj) {
                // While muted, the thread keeps looping on the two flags until it is unmuted or
                // stopped.
                if (!isMute) {
                    val bufferReadSize = audioRecObj.read(mBuffer, 0, mBuffer.size)
                    // Runs on the recording thread for every 20 ms chunk; the amplitude is
                    // computed separately for the callback and for the meter.
                    _volLevelCallBack?.invoke(getRawAmplitude(bufferReadSize, mBuffer))
                    updateVolMeterUI(getRawAmplitude(bufferReadSize, mBuffer))
                    val audioChunk = getBufferwithHeader(mBuffer)
                    // Frames go out as binary messages; none are sent while _simWSSObj1 is null.
                    if(_simWSSObj1 != null){
                        _simWSSObj1!!.send(ByteString.of(ByteBuffer.wrap(audioChunk)))
                    }

                }

            }
            // stop throws IllegalStateException once resetWSSObj or a later call has released the
            // recorder.
            try {
                audioRecObj.stop()
            }catch (e:IllegalStateException){}
        }
        // The executor's thread ends with the recording loop.
        recordingExecutor.shutdown()
    }

    /**
     * Returns the mean of the absolute values of the signed bytes read, not of the 16-bit samples,
     * so it lies between 0 and 128. A negative read result (an AudioRecord error code) or zero
     * bytes gives 0. Example: bytes -4 and 6 give (4 + 6) / 2 = 5.
     */
    private fun getRawAmplitude(bufferReadSize: Int, mBuffer: ByteArray):Int{
        if(bufferReadSize < 0){
            return 0
        }
        var total = 0
        var i = 0
        while (i < bufferReadSize) {
            total += abs(mBuffer[i].toInt())
            i++
        }

        return if (bufferReadSize > 0) total / bufferReadSize else 0

    }

    /**
     * Builds a 14-byte header in front of the samples. Byte 0 is a fixed sync byte, bytes 1 to 8
     * hold the adjusted timestamp as a big-endian long, and byte 9 is a constant. Byte 10 is the
     * table entry for sampleRate, byte 11 is chosen by the maintained button state, and bytes 12
     * and 13 hold the sample length, high byte first. Example: 640 sample bytes put 0x02 and 0x80
     * in bytes 12 and 13 and give a 654-byte frame.
     */
    private fun getBufferwithHeader(samples:ByteArray):ByteArray{
        val _sampleRateDic = mapOf("16000" to 0x12, "48000" to 0x54, "44100" to 0x44)
        val synchByte:Byte = 0xa0.toByte()
        val headerSize = 14
        val chunkSize = samples.size
        var tempChunk = ByteArray(headerSize + chunkSize)
        tempChunk[0] = synchByte

        val epochBytes = ByteBuffer.allocate(8).putLong(System.currentTimeMillis() + _timeDiffSC).array()
        tempChunk = addByteInByteArray(tempChunk, 1,epochBytes.toList() )
        tempChunk[9] = 0x01
        val sampleRateSelected = sampleRate.toString()
        // The !! lookup requires sampleRate to be a key of the table; 16000 is.
        tempChunk[10] = _sampleRateDic[sampleRateSelected]!!.toByte()
        if(_btnMaintainedState == _btnStateResume){
            tempChunk[11] = 0x10
        }else{
            tempChunk[11] = 0x11
        }
        tempChunk[12] = (chunkSize shr 8).toByte()
        tempChunk[13] = (chunkSize and 0xff).toByte()
        tempChunk = addByteInByteArray(tempChunk, headerSize,samples.toList())
        return tempChunk

    }

    /**
     * Copies newArr into samArr starting at position, in place, and returns the same array. The
     * caller must size samArr so that position plus the size of newArr fits, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    private fun addByteInByteArray(samArr:ByteArray, position: Int, newArr:List<Byte>):ByteArray{
        var pos = position
        for (item in newArr) {
            samArr[pos] = item
            pos+=1
        }
        return samArr
    }

    /**
     * Every JSON text message first updates the feedback bar and is then routed. Auth success
     * starts recording and sets the LED to listening, prs goes to the incremental merge, and cmd
     * goes to the delete commands. Anything else goes unchanged to _wssMsgCallBack. A message with
     * both prs and cmd is handled as prs only. Any exception while parsing or routing silently
     * ends handling of that message.
     */
    private fun onWSSMessageHandler(wss_resp: String) {
        try {
            val respObj = JSONObject(wss_resp)
            updateFeedbackonResp(respObj)
            // Each auth success replaces the current recorder with a new one.
            if (respObj.has("auth") && respObj.getString("auth")=="success"){
                onWSSConnectionSuccess()
                allDeviceStateVisualHandling(_ledStateListening, _btnMaintainedState, _prsMaintainedState)
            }
            if (respObj.has("prs")) {
                onPrsItemIncrementUpdate(respObj)
            } else if(respObj.has("cmd")) {
                onPrsItemCMDUpdate(respObj)
            } else {
                _wssMsgCallBack?.invoke(wss_resp)
            }

        } catch (e: Exception) {

        }
    }

    /**
     * Processes each intent entry of the message in order. An entry with inv_intent_id first has
     * its inv_data_id items invalidated in the local data. Its data items are then merged, except
     * an item whose id is both listed in inv_data_id and already recorded in _dataKeyLookup under
     * the same intent. Each change is recorded in _dataKeyLookup. When a change replaced an
     * earlier item, the entry in the incoming message gains inv_intent_id and inv_data_id pointing
     * at that item. The full data goes to _updateFullEmr first, then the annotated message to
     * _wssMsgCallBack.
     */
    private fun onPrsItemIncrementUpdate(data:JSONObject){
        var prsIncrementalIntentData = data.getJSONArray("prs")
        for (intentIndex in 0..(prsIncrementalIntentData.length()-1)){
            val intentItem = prsIncrementalIntentData.getJSONObject(intentIndex)
            val intentType = intentItem.getString("intent")
            var intentId = intentItem.get("intent_id").toString()
            // Rows appended by mergePrsIncrementalUpdate: intent id, intent, index in the data
            // array, current data id, replaced data id (empty for an appended item), and whether
            // an existing item was changed.
            var updatedPrsKeys = ArrayList<ArrayList<String>>()
            if (intentItem.has("inv_intent_id")){
                val invIntentID = intentItem.getString("inv_intent_id")
                val invDataID = intentItem.getJSONArray("inv_data_id")
                val changedData = intentItem.getJSONArray("data")
                _prsData = invalidatePrsItem(intentType, invIntentID, invDataID, changedData, _prsData)
            }

            for (dataIndex in 0..(intentItem.getJSONArray("data").length()-1)) {
                val eachDataItem = intentItem.getJSONArray("data").getJSONObject(dataIndex)

                var updateKey = false
                if (intentItem.has("inv_data_id")) {
                    for (invID in 0..(intentItem.getJSONArray("inv_data_id").length()-1)){
                        if (intentItem.getJSONArray("inv_data_id").get(invID) == eachDataItem.get("id")){
                            updateKey = true
                        }
                    }
                }
                if ((!_dataKeyLookup.has(eachDataItem.get("id").toString()) || (_dataKeyLookup.getJSONObject(eachDataItem.get("id").toString()).get("last_intent") != intentType) || !updateKey)) {
                    val mergeRes = mergePrsIncrementalUpdate(intentId, intentType, intentType, eachDataItem, _prsData, updatedPrsKeys)
                    _prsData = mergeRes.first
                    updatedPrsKeys = mergeRes.second
                }
            }
            if (updatedPrsKeys.size > 0 ) {
                var k = 0
                while (k < updatedPrsKeys.size) {
                    val itemChange = updatedPrsKeys[k]
                    // Finds the message entry with this intent and intent_id so that it can be
                    // annotated with what the change replaced.
                    for (prsIndex in 0..(data.getJSONArray("prs").length()-1)) {
                        val prsItem = data.getJSONArray("prs").getJSONObject(prsIndex)
                        if (prsItem.getString("intent") == intentType && prsItem.get("intent_id").toString() == intentId) {
                            val changeIntentId = itemChange[0]  //0 index contains the intent ID
                            val dataID = itemChange[3] //3 index contains the data ID
                            val isReplace = itemChange[5].toBoolean() //5 index contain bool which indicate if data is replaced
                            if (isReplace) {
                                if (!data.getJSONArray("prs").getJSONObject(prsIndex).has("inv_data_id")) {
                                    data.getJSONArray("prs").getJSONObject(prsIndex).put("inv_data_id", JSONArray())
                                }
                                val invChangeID = itemChange[4] //4 index contains the replaced data ID
                                // inv_intent_id is overwritten by each replacement, while
                                // inv_data_id collects distinct ids.
                                if (_dataKeyLookup.has(invChangeID)) {
                                    data.getJSONArray("prs").getJSONObject(prsIndex).put("inv_intent_id", _dataKeyLookup.getJSONObject(invChangeID).getString("last_intent_id"))

                                    var idExsist = false
                                    for (id in 0..(data.getJSONArray("prs").getJSONObject(prsIndex).getJSONArray("inv_data_id").length()-1)) {
                                        if (data.getJSONArray("prs").getJSONObject(prsIndex).getJSONArray("inv_data_id").getString(id) == _dataKeyLookup.getJSONObject(invChangeID).getString("last_data_id")) {
                                            idExsist = true
                                        }
                                    }
                                    if (!idExsist) {
                                        data.getJSONArray("prs").getJSONObject(prsIndex).getJSONArray("inv_data_id").put(_dataKeyLookup.getJSONObject(invChangeID).getString("last_data_id"))
                                    }
                                }
                            }
                            // The lookup entry is keyed by the new data id, whether or not it
                            // replaced anything.
                            _dataKeyLookup.put(dataID, JSONObject().put("last_data_id",dataID).put("last_intent_id",changeIntentId).put("last_intent",intentType))
                        }
                    }
                    k += 1
                }
            }
        }

        //update full emr data
        _updateFullEmr?.invoke(_prsData.toString())
        _wssMsgCallBack?.invoke(data.toString())
    }
    
    /**
     * Merges one incoming item into oldPrsData in place, and returns the array together with the
     * appended change rows. An item with a number edits the numbered item of another intent.
     * Otherwise the first entry for intent_key is searched for a matching item to update; the item
     * is appended to that entry if nothing matches, and a new entry is created if the intent is
     * absent.
     */
    private fun mergePrsIncrementalUpdate(intent_id:String, org_intent:String, intent_key:String, incrementData:JSONObject, oldPrsData:JSONArray, updatedKeys:ArrayList<ArrayList<String>>):Pair<JSONArray, ArrayList<ArrayList<String>>> {
        var new_dic = incrementData
        var isChangeDone = false
        // When intent_key is misc_notes but differs from org_intent, the item is rewrapped as a
        // note built by parseExtraNotesData, keeping only its id.
        if (intent_key != "misc_notes") {
            isChangeDone = false
        } else if (intent_key != org_intent) {
            new_dic = JSONObject().put("id", incrementData.getString("id")).put("note", parseExtraNotesData(org_intent, arrayListOf(incrementData)))
        }

        // uttr is never stored.
        if (new_dic.has("uttr")) {
            new_dic.remove("uttr")
        }

        // A number addresses the numbered item, counted from 1, of the first entry whose intent
        // equals the item's type, and stores the note as that item's misc_notes field. Example:
        // number "2" updates data[1]. An index out of range throws, is caught and leaves the data
        // unchanged; either way the loop stops at the first entry with that intent. A later delete
        // command for misc_notes without a number removes such fields.
        if (new_dic.has("number")) {
            var i = 0
            while (i < oldPrsData.length()) {
                val prsItem = oldPrsData.getJSONObject(i)
                if (prsItem.getString("intent") == new_dic.getString("type")) {
                    try {
                        val item_index = new_dic.get("number").toString().toInt() - 1
                        val dataId = oldPrsData.getJSONObject(i).getJSONArray("data").getJSONObject(item_index).getString("id")
                        oldPrsData.getJSONObject(i).getJSONArray("data").getJSONObject(item_index).put("misc_notes", new_dic.getString("note"))
                        isChangeDone = true
                        updatedKeys.add(arrayListOf(intent_id ,new_dic.getString("type"),item_index.toString(),oldPrsData.getJSONObject(i).getJSONArray("data").getJSONObject(item_index).getString("id"),dataId,isChangeDone.toString()))
                    } catch (e: Exception) { }
                    break
                }
                i += 1
            }
        } else {
            var i = 0
            var isChangeDone = false
            while (i < oldPrsData.length()) {
                val prsItem = oldPrsData.getJSONObject(i)
                if (prsItem.getString("intent") == intent_key) {
                    var j = 0
                    while (j < prsItem.getJSONArray("data").length()) {
                        val prsDataItem = prsItem.getJSONArray("data").getJSONObject(j)
                        if (intent_key=="followup") {
                            // For followup, the first item is replaced outright whatever its
                            // content, and the change is recorded as replacing the old first id.
                            // The surrounding loop only runs when the entry already has an item.
                            val dataId = oldPrsData.getJSONObject(i).getJSONArray("data").getJSONObject(0).getString("id")
                            oldPrsData.getJSONObject(i).getJSONArray("data").put(0, new_dic)
                            isChangeDone = true
                            updatedKeys.add(arrayListOf(intent_id, intent_key,"0",new_dic.getString("id"), dataId,isChangeDone.toString()))
                            break
                        } else if (intent_key=="vitals") {
                            // Vitals are merged into each existing item that shares any key other
                            // than id with the update. The break ends only the key loop, so later
                            // items are checked too.
                            val vitalsKeys = new_dic.keys()
                            for (key in vitalsKeys) {
                                if (key=="id") {
                                    continue
                                } else if (prsDataItem.has(key)) {
                                    val dataId = oldPrsData.getJSONObject(i).getJSONArray("data").getJSONObject(j).getString("id")
                                    val intentUpdate = getprsItemUpdatedValue(new_dic, prsDataItem, intent_key)

                                    oldPrsData.getJSONObject(i).getJSONArray("data").put(j, intentUpdate)
                                    isChangeDone = true
                                    updatedKeys.add(arrayListOf(intent_id, intent_key,j.toString(),intentUpdate.getString("id"), dataId,isChangeDone.toString()))
                                    break
                                }
                            }
                        } else {
                            // Items are compared by name, or by type for allergy. adv_adm items
                            // are never matched, so they are always appended.
                            var checkKey = "name"
                            if (intent_key=="allergy") {
                                checkKey="type"
                            } else if (intent_key=="misc_notes") {
                                // Notes with a type are compared only with stored notes of the
                                // same type, and untyped notes only with untyped notes. Both texts
                                // are lowercased, trimmed and stripped of periods and of the
                                // two-character sequence backslash n. A note matches when the
                                // texts are equal or the new one starts with the stored one, as
                                // when "pain in knee" extends "pain".
                                if (new_dic.has("type")) {
                                    val newDicValue = new_dic.getString("note").replace(".","").replace("\\n","").lowercase(Locale.getDefault()).trim()
                                    val prsDataValue = prsDataItem.getString("note").replace(".","").replace("\\n","").lowercase(Locale.getDefault()).trim()
                                    if (prsDataItem.has("type") && prsDataItem.getString("type")==new_dic.getString("type")) {
                                        if (newDicValue == prsDataValue || Regex("^${Regex.escape(prsDataValue)}").containsMatchIn(newDicValue) ) {
                                            val dataId = oldPrsData.getJSONObject(i).getJSONArray("data").getJSONObject(j).getString("id")
                                            val intentUpdate = getprsItemUpdatedValue(new_dic, prsDataItem, intent_key)

                                            oldPrsData.getJSONObject(i).getJSONArray("data").put(j, intentUpdate)
                                            isChangeDone = true
                                            updatedKeys.add(arrayListOf(intent_id, intent_key, j.toString(), intentUpdate.getString("id"), dataId, isChangeDone.toString()))
                                            break
                                        } else {
                                            j += 1
                                            continue
                                        }
                                    } else {
                                        j += 1
                                        continue
                                    }
                                } else {
                                    val newDicValue = new_dic.getString("note").replace(".","").replace("\\n","").lowercase(Locale.getDefault()).trim()
                                    val prsDataValue = prsDataItem.getString("note").replace(".","").replace("\\n","").lowercase(Locale.getDefault()).trim()
                                    if (prsDataItem.has("type")) {
                                        j += 1
                                        continue
                                    } else {
                                        if (newDicValue == prsDataValue || Regex("^${Regex.escape(prsDataValue)}").containsMatchIn(newDicValue) ) {
                                            val dataId = oldPrsData.getJSONObject(i).getJSONArray("data").getJSONObject(j).getString("id")
                                            val intentUpdate = getprsItemUpdatedValue(new_dic, prsDataItem, intent_key)

                                            oldPrsData.getJSONObject(i).getJSONArray("data").put(j, intentUpdate)
                                            isChangeDone = true
                                            updatedKeys.add(arrayListOf(intent_id,intent_key, j.toString(), intentUpdate.getString("id"), dataId,isChangeDone.toString()))
                                            break
                                        } else {
                                            j += 1
                                            continue
                                        }
                                    }
                                }
                            }
                            if ((intent_key != "adv_adm")) {
                                // A missing checkKey on either item makes getString throw, which
                                // aborts the whole message in onWSSMessageHandler.
                                val newDicValue = new_dic.getString(checkKey).replace(".","").replace("\\n","").lowercase(Locale.getDefault()).trim()
                                val prsDataValue = prsDataItem.getString(checkKey).replace(".","").replace("\\n","").lowercase(Locale.getDefault()).trim()
                                // Example: a new name "Dolo 650" against a stored "dolo". After
                                // normalising, the new value's words include "dolo", so the stored
                                // item is updated with the new fields. An equal id also counts as
                                // a match.
                                if (
                                    new_dic.getString("id") == prsDataItem.getString("id") ||
                                    (newDicValue==prsDataValue) ||
                                    (newDicValue.split(" ").contains(prsDataValue)) ||
                                    (prsDataValue.split(" ").contains(newDicValue)) ||
                                    Regex("""^${Regex.escape(prsDataValue)}""").containsMatchIn(newDicValue) ||
                                    Regex("""^${Regex.escape(newDicValue)}""").containsMatchIn(prsDataValue)
                                ) {
                                    val dataId = oldPrsData.getJSONObject(i).getJSONArray("data").getJSONObject(j).getString("id")
                                    val intentUpdate = getprsItemUpdatedValue(new_dic, prsDataItem, intent_key)
                                    oldPrsData.getJSONObject(i).getJSONArray("data").put(j, intentUpdate)
                                    isChangeDone = true
                                    updatedKeys.add(arrayListOf(intent_id, intent_key,j.toString(),intentUpdate.getString("id"), dataId,isChangeDone.toString()))
                                    break
                                }
                            }
                        }
                        j += 1
                    }
                    // No stored item matched, so the item is appended and recorded with an empty
                    // replaced id and false.
                    if (!isChangeDone) {
                        oldPrsData.getJSONObject(i).getJSONArray("data").put(new_dic)
                        isChangeDone = true
                        updatedKeys.add(arrayListOf(intent_id, intent_key,(oldPrsData.getJSONObject(i).getJSONArray("data").length()-1).toString(),new_dic.getString("id"), "","false"))
                    }
                    isChangeDone = true
                    // Ends the search after the first entry with this intent.
                    i = oldPrsData.length()
                }
                i += 1
            }

            // The intent had no entry yet, so one is created holding only this item.
            if (!isChangeDone) {
                val intent_item_one:JSONObject = JSONObject().put("intent", intent_key).put("data", JSONArray().put(new_dic))
                oldPrsData.put(intent_item_one)
                updatedKeys.add(arrayListOf(intent_id, intent_key,"0", new_dic.getString("id"), "","false"))
            }
        }
        return Pair(oldPrsData,updatedKeys)
    }

    /**
     * Copies every field of new_dic into old_dic, overwriting existing ones, and returns the
     * changed old_dic; with no old item, new_dic is returned as it is. getString turns numbers and
     * booleans into text, so copied values are stored as strings. For misc_notes, each new value
     * is first compared, ignoring case, with the old value of every key of new_dic. It is stored
     * under the first key whose old value equals, contains or is contained in it. In that case
     * old_dic must hold all those keys, or getString throws.
     */
    private fun getprsItemUpdatedValue(new_dic:JSONObject, old_dic:JSONObject?, item_key:String):JSONObject {
        if (old_dic == null) {
            return new_dic
        }
        val keys = new_dic.keys()
        for (key in keys) {
            var isUpdateDone = false
            val value = new_dic.getString(key)
            if (item_key== "misc_notes") {
                val keys2 = new_dic.keys()
                for (key in keys2) {
                    val oldDicValue = old_dic.getString(key)
                    if (value.lowercase(Locale.getDefault()) == oldDicValue.lowercase(Locale.getDefault()) ||
                        value.lowercase(Locale.getDefault()).contains(oldDicValue.lowercase(Locale.getDefault())) ||
                        oldDicValue.lowercase(Locale.getDefault()).contains(value.lowercase(Locale.getDefault()))) {
                        old_dic.put(key, value)
                        isUpdateDone = true
                        break
                    }
                }
            }
            if (!isUpdateDone) {
                old_dic.put(key, value)
            }
        }
        return old_dic
    }

    /**
     * Produces the key, a colon and the text of the list, which shows each object as compact JSON,
     * for example vitals: [{"id":"7"}].
     */
    private fun parseExtraNotesData(key:String, data:ArrayList<JSONObject>):String {
        return "$key: $data"
    }

    /**
     * Handles every stored item whose id is listed in inv_data_id_list. Under a different intent
     * than intent_type, the item is removed. Under the same intent, it is merged with the update
     * in intent_data that carries the same id, and _dataKeyLookup records that id against
     * intent_id. Items are visited from the end, so removals do not shift the ones still to visit.
     * Changes are made in place and the same array is returned.
     */
    private fun invalidatePrsItem(intent_type:String, intent_id:String, inv_data_id_list:JSONArray, intent_data:JSONArray, oldPrsData:JSONArray):JSONArray {
        for(i in 0..(oldPrsData.length()-1)) {
            val prsItem = oldPrsData.getJSONObject(i)
            for(dataIndex in (prsItem.getJSONArray("data").length()-1) downTo 0) {
                val prsDataItem = prsItem.getJSONArray("data").getJSONObject(dataIndex)
                for (invdata in 0..(inv_data_id_list.length()-1)) {
                    val inv_id = inv_data_id_list.getString(invdata)
                    if (prsDataItem.getString("id") == inv_id) {
                        if (intent_type != prsItem.getString("intent")) {
                            oldPrsData.getJSONObject(i).getJSONArray("data").remove(dataIndex)
                        } else {
                            for(updateIndex in 0..(intent_data.length()-1)) {
                                val update_res = intent_data.getJSONObject(updateIndex)
                                if (inv_id == update_res.getString("id")) {
                                    val prsItemData = oldPrsData.getJSONObject(i).getJSONArray("data").getJSONObject(dataIndex)
                                    val intentUpdate = getprsItemUpdatedValue(update_res, prsItemData, intent_type)

                                    oldPrsData.getJSONObject(i).getJSONArray("data").put(dataIndex, intentUpdate)
                                    _dataKeyLookup.put(inv_id, JSONObject().put("last_data_id", update_res.getString("id")).put("last_intent_id",intent_id).put("last_intent",intent_type))
                                }
                            }
                        }

                    }
                }
            }
        }
        return oldPrsData
    }

    /**
     * Handles the delete_item entries of each command. With a number, the numbered item, counted
     * from 1, is removed from the first entry of the given category. Without a number, entries of
     * the category are removed whole, and in every other entry the first item with a field named
     * after the category is removed. _updateFullEmr fires after each delete_item, and the whole
     * message is forwarded when the command list is non-empty.
     */
    private fun onPrsItemCMDUpdate(data:JSONObject) {
        val cmdItems = data.getJSONArray("cmd")
        var cmd_index = 0
        while (cmd_index < cmdItems.length()) {
            val cmd_item = cmdItems.getJSONObject(cmd_index)
            if (cmd_item.has("delete_item")) {
                for(i in 0..(cmd_item.getJSONArray("delete_item").length()-1)) {
                    val itemData = cmd_item.getJSONArray("delete_item").getJSONObject(i)
                    val deleteCat = itemData.getString("category")
                    // For misc_notes, numbering runs over the untyped notes plus, when the command
                    // has a type, the notes of that type, across all misc_notes entries. Example:
                    // untyped notes A, B and C with number 2 count A as 1 and B as 2, so B is
                    // removed.
                    if (itemData.has("number")) {
                        val deleteNumberIndex = itemData.get("number").toString().toInt()
                        for (j in 0.._prsData.length()-1) {
                            // item numbers are counted from 1
                            var itemIndex = 1
                            val prsItem = _prsData.getJSONObject(j)
                            if (prsItem.getString("intent") != deleteCat) {
                                continue
                            } else {
                                try {
                                    if (prsItem.get("intent") == "misc_notes") {
                                        for (newj in 0.._prsData.length()-1) {
                                            val checkItem = _prsData.getJSONObject(newj)
                                            val checkType = checkItem.getString("intent")
                                            if (checkType == prsItem.getString("intent")) {
                                                for (k in 0..checkItem.getJSONArray("data").length()-1) {
                                                    val prsitemCmd = checkItem.getJSONArray("data").getJSONObject(k)
                                                    var isDelete = false
                                                    if (!prsitemCmd.has("type")) {
                                                        isDelete = true
                                                    } else if (!itemData.has("type")) {
                                                        continue
                                                    } else if (itemData.getString("type") == prsitemCmd.getString("type")) {
                                                        isDelete = true
                                                    } else {
                                                        continue
                                                    }
                                                    if (isDelete) {
                                                        if (itemIndex == deleteNumberIndex) {
                                                            _prsData.getJSONObject(newj).getJSONArray("data").remove(k)
                                                        }
                                                        itemIndex += 1
                                                    }
                                                }
                                            } else {
                                                continue
                                            }
                                        }
                                    } else {
                                        // An out-of-range number throws, the exception is caught
                                        // below, and nothing is removed.
                                        _prsData.getJSONObject(j).getJSONArray("data").remove(deleteNumberIndex-1)
                                    }
                                } catch (e: java.lang.Exception) {
                                    break
                                }
                                break
                            }
                        }
                    } else {
                        // Walks the entries from the end, so removing one does not shift the
                        // entries still to visit. Example: category misc_notes removes the
                        // misc_notes entry and, in each other entry, the first item that carries a
                        // misc_notes field.
                        for (index in (_prsData.length()-1) downTo 0) {
                            val prsItem = _prsData.getJSONObject(index)
                            if (prsItem.getString("intent") != deleteCat) {

                                for(dataIndex in 0..(prsItem.getJSONArray("data").length()-1)) {
                                    val prsItemIntent = prsItem.getJSONArray("data").getJSONObject(dataIndex)
                                    if (prsItemIntent.has(deleteCat)) {
                                        _prsData.getJSONObject(index).getJSONArray("data").remove(dataIndex)
                                        break
                                    }
                                }

                            } else {
                                _prsData.remove(index)
                            }
                        }
                    }
                    _updateFullEmr?.invoke(_prsData.toString())
                }

            }
            cmd_index += 1
        }
        if (_wssMsgCallBack != null && data.getJSONArray("cmd").length() > 0){
            _wssMsgCallBack?.invoke(data.toString())
        }
    }

    /**
     * Runs on the UI thread, and only when an activity is registered. Any message hides the retry
     * button. stt updates the speech scores, and sts.spk shows its text in the horizontal layout
     * or as a long toast in the vertical one. The three sts fields together replace the device
     * state and refresh the LED.
     */
    private fun updateFeedbackonResp(data:JSONObject){
        _activity?.runOnUiThread{
            hideRetryConnBtn()
            //stt update
            if (data.has("stt")){
                val sttResponse = data.getJSONObject("stt")
                sttScoringHandler(sttResponse)
            }

            //for handling sts.spk
            if (data.has("sts.spk")) {
                if (_feedBackBarView?.findViewById<LinearLayout>(R.id.pelnovik_conn_lay) != null && _feedBackBarView!=null && _feedBackBarView!!.findViewById<LinearLayout>(R.id.pelnovik_conn_lay).orientation==LinearLayout.HORIZONTAL) {// for bar orientation
                    _feedBackBarView?.findViewById<TextView>(R.id.pelnovik_spk_msg_tv)?.visibility = View.VISIBLE
                    _feedBackBarView?.findViewById<TextView>(R.id.pelnovik_spk_msg_tv)?.text = data.getString("sts.spk")
                } else if (_feedBackBarView?.findViewById<LinearLayout>(R.id.pelnovik_conn_lay) != null &&_feedBackBarView!=null && _feedBackBarView!!.findViewById<LinearLayout>(R.id.pelnovik_conn_lay).orientation==LinearLayout.VERTICAL) { // for toast orientation
                    if (data.getString("sts.spk").isNotEmpty()) {
                        Toast.makeText(
                            _activity,
                            data.getString("sts.spk"),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

            //for handling device state update
            if (data.has("sts.btn") && data.has("sts.prs") && data.has("sts.led")) {
                val prsState = data.getString("sts.prs")
                val btnState = data.getString("sts.btn")
                val ledState = data.getString("sts.led")
                allDeviceStateVisualHandling(ledState,btnState,prsState)
            }
        }
    }

    /**
     * Keeps the last two values of rank, language and speed in two-element lists, dropping the
     * oldest on each update. When more than _scoreAvgResetTimeMS has passed since the previous
     * score, the lists first reset to their starting values. The first score seen fixes
     * _maxSTTScore from score.outof. A missing not_english or fast_speech flag leaves that list
     * unchanged, while a missing score or rank throws.
     */
    private fun sttScoringHandler(response:JSONObject){
        if(_maxSTTScore == 0){
            _maxSTTScore = response.getJSONObject("score").getInt("outof")
        }

        if((System.currentTimeMillis().toInt() - _scoreIntialTime >= _scoreAvgResetTimeMS) && _scoreIntialTime!=0){
            _totalRankScore = arrayListOf(0,0)
            _totalEngScore = arrayListOf(1,1)
            _totalFastScore = arrayListOf(0,0)
            _scoreIntialTime = 0
        }
        _totalRankScore.removeAt(0)
        _totalRankScore.add(response.getJSONObject("score").getInt("rank"))

        try{
            if(!response.getJSONObject("score").getBoolean("not_english")){
                _totalEngScore.removeAt(0)
                _totalEngScore.add(1)
            }else{
                _totalEngScore.removeAt(0)
                _totalEngScore.add(0)
            }
        } catch(e:Exception) {}

        try{
            if(response.getJSONObject("score").getBoolean("fast_speech")){
                _totalFastScore.removeAt(0)
                _totalFastScore.add(1)
            }else{
                _totalFastScore.removeAt(0)
                _totalFastScore.add(0)
            }
        } catch(e:Exception) {}

        // The reset window counts from the most recent score, not from the first.
        _scoreIntialTime = System.currentTimeMillis().toInt()
        showSTTScore()
    }

    /**
     * The averages use integer division by 2. Language: two English samples sum to 2 and give 1,
     * one or none give 0, so the icon shows unless both recent samples were English. Speed: the
     * icon shows only when both samples were fast. Rank: zero ranks are left out of the average,
     * and the result is divided by one colour step, _maxSTTScore / 5. Example: outof 10 with ranks
     * 0 and 8 gives 8 / (2 − 1) = 8, then 8 / 2 = 4, colour "4".
     */
    private fun showSTTScore(){
        val englishScore = _totalEngScore.sum()/_scoreAvgResetSampleCount
        val fastScore = _totalFastScore.sum()/_scoreAvgResetSampleCount
        val rankSum = _totalRankScore.sum()
        val frequency = Collections.frequency(_totalRankScore, 0)
        var rankScoring = 0
        // When both ranks are 0 the sum is 0, so this branch, with its divisor of 2 minus the zero
        // count, is skipped and the clarity stays at 0.
        if (rankSum > 0) {
            val colorEnds = (_colorEndcoding.size) - 1
            rankScoring = (rankSum / (_scoreAvgResetSampleCount - frequency)) / (_maxSTTScore / colorEnds)
        }

        //update rank score
        updateSpeechClarityUI(rankScoring)

        //update english
        if((englishScore<=0.5)){
            _feedBackBarView?.findViewById<ImageView>(R.id.pelnovik_lang_not_sup_iv)?.visibility = View.VISIBLE

        }else{
            _feedBackBarView?.findViewById<ImageView>(R.id.pelnovik_lang_not_sup_iv)?.visibility = View.GONE
        }
        if((fastScore==1)){
            _feedBackBarView?.findViewById<ImageView>(R.id.pelnovik_speech_fast_iv)?.visibility = View.VISIBLE

        }else if((fastScore==0)){
            _feedBackBarView?.findViewById<ImageView>(R.id.pelnovik_speech_fast_iv)?.visibility = View.GONE
        }
    }

    /**
     * Ranks 2 and 3 share colour "2". Values outside 0 to 5 leave the icon unchanged.
     */
    private fun updateSpeechClarityUI(rankScoring:Int){
        val colorCode = when (rankScoring) {
            0 -> "0"
            1 -> "1"
            2,3 -> "2"
            4 -> "4"
            5 -> "5"
            else -> {
                return
            }
        }
        _feedBackBarView?.findViewById<ImageView>(R.id.pelnovik_speech_clarity_iv)?.setImageDrawable(_activity?.getDrawable(_speechDrawable[colorCode]!!))
    }

    /**
     * Posted to the UI thread for every 20 ms chunk, with the threshold in getRawAmplitude units.
     * The horizontal layout uses the portrait progress drawables and the vertical layout the
     * landscape ones. The progress value is set in either case.
     */
    private fun updateVolMeterUI(volLevel: Int){
        _activity?.runOnUiThread{
            if (_feedBackBarView?.findViewById<LinearLayout>(R.id.pelnovik_conn_lay) != null && _feedBackBarView?.findViewById<LinearLayout>(R.id.pelnovik_conn_lay)?.orientation==LinearLayout.HORIZONTAL) { // for bar orientation
                _feedBackBarView?.findViewById<ProgressBar>(R.id.pelnovik_vol_meter_progbar)?.let {
                    if (volLevel > 40) { // 40 is min threshold for red color
                        it.progressDrawable = _activity?.getDrawable(R.drawable.red_progress_bar_portrait)
                    } else {
                        it.progressDrawable = _activity?.getDrawable(R.drawable.green_progress_bar_portrait)
                    }
                }
            } else if (_feedBackBarView?.findViewById<LinearLayout>(R.id.pelnovik_conn_lay) != null &&_feedBackBarView!=null && _feedBackBarView!!.findViewById<LinearLayout>(R.id.pelnovik_conn_lay).orientation==LinearLayout.VERTICAL) { // for toast orientation
                _feedBackBarView?.findViewById<ProgressBar>(R.id.pelnovik_vol_meter_progbar)?.let {
                    if (volLevel > 40) { // 40 is min threshold for red color
                        it.progressDrawable = _activity?.getDrawable(R.drawable.red_progress_bar_landscape)
                    } else {
                        it.progressDrawable = _activity?.getDrawable(R.drawable.green_progress_bar_landscape)
                    }
                }
            }

            _feedBackBarView?.findViewById<ProgressBar>(R.id.pelnovik_vol_meter_progbar)?.let {
                it.setProgress(volLevel)
            }

        }

    }

    /**
     * Posts SetUpIconLabelsRunnable, built with this helper, to the UI thread; without an activity
     * nothing happens.
     */
    private fun setUpIconLabelsAndClickListener(){
        _activity?.runOnUiThread(SetUpIconLabelsRunnable(this))
    }

    /**
     * Resets the bar to its starting look: visible, zero volume, the "0" clarity icon, warning
     * icons and message hidden, red connection icon, retry button hidden. It is internal, so
     * callers in this module can use it.
     */
    internal fun updateBarVisual(){
        updateImageSrc()
        _feedBackBarView?.findViewById<RelativeLayout>(R.id.pelnovik_feedback_main_lay)?.visibility = View.VISIBLE
        _feedBackBarView?.findViewById<ProgressBar>(R.id.pelnovik_vol_meter_progbar)?.progress = 0
        _feedBackBarView?.findViewById<ImageView>(R.id.pelnovik_speech_clarity_iv)?.setImageDrawable(_activity?.getDrawable(_speechDrawable["0"]!!))
        _feedBackBarView?.findViewById<ImageView>(R.id.pelnovik_lang_not_sup_iv)?.visibility = View.GONE
        _feedBackBarView?.findViewById<ImageView>(R.id.pelnovik_speech_fast_iv)?.visibility = View.GONE
        _feedBackBarView?.findViewById<TextView>(R.id.pelnovik_spk_msg_tv)?.visibility = View.GONE
        _feedBackBarView?.findViewById<ImageView>(R.id.pelnovik_conn_status_iv)?.setImageDrawable(_activity?.getDrawable(R.drawable.red_indicator))
        _feedBackBarView?.findViewById<TextView>(R.id.pelnovik_conn_retry_btn)?.visibility = View.GONE

    }

    /**
     * Applies the drawables chosen in registerFeedbackBar, or the defaults.
     */
    private fun updateImageSrc(){
        _feedBackBarView?.findViewById<ImageView>(R.id.pelnovik_speech_clarity_iv)?.setImageDrawable(_activity?.getDrawable(_speechDrawable["0"]!!))
        _feedBackBarView?.findViewById<ImageView>(R.id.pelnovik_lang_not_sup_iv)?.setImageDrawable(_activity?.getDrawable(_languageNotSuppDrawable))
        _feedBackBarView?.findViewById<ImageView>(R.id.pelnovik_speech_fast_iv)?.setImageDrawable(_activity?.getDrawable(_speakingFastDrawable))
    }

    private fun showRetryConnBtn(){
        _activity?.runOnUiThread{
            _feedBackBarView?.findViewById<TextView>(R.id.pelnovik_conn_retry_btn)?.visibility = View.VISIBLE
        }
    }

    private fun hideRetryConnBtn(){
        _activity?.runOnUiThread{
            _feedBackBarView?.findViewById<TextView>(R.id.pelnovik_conn_retry_btn)?.visibility = View.GONE
        }
    }

    /**
     * Stores the three states before refreshing the LED, so later audio headers use the new button
     * state.
     */
    private fun allDeviceStateVisualHandling(ledState:String, btnState:String, prsState:String){

        _btnMaintainedState = btnState
        _prsMaintainedState = prsState
        _ledMaintainedState = ledState

        handleLedState()
    }

    /**
     * Without an active, connected network the LED state becomes failed, overriding what the
     * server sent. Only listening shows the green indicator; init, failed, connected and
     * disconnected all show red, and an unknown state changes nothing. The block runs on the UI
     * thread, so the nested runOnUiThread in the indicator methods runs at once.
     */
    private fun handleLedState(){
        _activity?.runOnUiThread{
            if (!checkNetworkStatus(_activity!!)) {
                _ledMaintainedState = _ledStateFailed
            }
            if (_ledMaintainedState == _ledStateInit) {
                showRedIndicator("Trying to connect $_pelnovikTxtUI!!")
            } else if (_ledMaintainedState == _ledStateFailed) {
                showRedIndicator("Couldn't connect to $_pelnovikTxtUI!!")
            } else if (_ledMaintainedState == _ledStateConnected) {
                showRedIndicator("$_pelnovikTxtUI Connected!")
            } else if (_ledMaintainedState == _ledStateDisconnected) {
                showRedIndicator("$_pelnovikTxtUI Disconnected!")
            } else if (_ledMaintainedState == _ledStateListening) {
                showGreenIndicator("$_pelnovikTxtUI Listening!")
            }
        }
    }

    private fun showRedIndicator(msg: String){
        _activity?.runOnUiThread{
            _ledToastMsg = msg
            _feedBackBarView?.findViewById<ImageView>(R.id.pelnovik_conn_status_iv)?.setImageDrawable(_activity?.getDrawable(R.drawable.red_indicator))
            // Red states hide pelnovik_conn_lay; only showGreenIndicator shows it again.
            _feedBackBarView?.findViewById<LinearLayout>(R.id.pelnovik_conn_lay)?.visibility = View.GONE
        }
    }

    private fun showGreenIndicator(msg:String){
        _activity?.runOnUiThread{
            _ledToastMsg = msg
            _feedBackBarView?.findViewById<ImageView>(R.id.pelnovik_conn_status_iv)?.setImageDrawable(_activity?.getDrawable(R.drawable.green_indicator))
            _feedBackBarView?.findViewById<LinearLayout>(R.id.pelnovik_conn_lay)?.visibility = View.VISIBLE
        }
    }

    /**
     * Reports whether an active network exists and is connected; the app needs the
     * ACCESS_NETWORK_STATE permission for this call.
     */
    private fun checkNetworkStatus(activity:Activity):Boolean {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }
}
