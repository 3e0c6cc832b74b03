package com.melrevio.entregador

import android.Manifest
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.melrevio.entregador.network.ApiService
import com.melrevio.entregador.network.WebSocketManager
import com.melrevio.entregador.util.SessionManager
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The dashboard's host in tests: the session a login leaves, the activity, and what the driver sees and touches. */
abstract class DashboardHost {
    val server get() = TestHost.server
    val app get() = RuntimeEnvironment.getApplication()
    val session get() = SessionManager(app)
    lateinit var a: DashboardActivity
    /** What the driver looks at: the dashboard's window, or a fragment's view. */
    lateinit var screen: View

    /** Stores what a login stores; [online]: the shift is open on the server and the stored flag is set. Returns the token. */
    fun login(driverId: Int = 1, online: Boolean = false, location: Boolean = true): String {
        server.reset()
        TestHost.startProviders()
        val token = server.issueToken(driverId)
        session.apply {
            apiToken = token; loggedIn = true; saveDriverInfo(api.getMe(token)); driverStoreId = 1; storeName = "Sabor do Recife"
            setOnline(online)
        }
        if (online) server.openShift(driverId)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        if (location) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        return token
    }

    fun start() {
        a = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        screen = a.window.decorView
    }

    /** Waits for [actual] to become [expected], then asserts it. */
    fun <T> await(expected: T, actual: () -> T) {
        var last = actual()
        runCatching { TestHost.waitFor(15_000) { last == expected || actual().also { last = it } == expected } }
        assertEquals(expected, last)
    }

    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    fun text(id: Int, root: View = screen): String = root.findViewById<TextView>(id).text.toString().replace('\u00a0', ' ')
    fun shown(id: Int): Boolean = screen.findViewById<View>(id).isShown
    fun click(id: Int) = screen.findViewById<View>(id).performClick()

    /** The order numbers of the rows the driver sees in a list. */
    fun rows(id: Int): List<String> = screen.findViewById<RecyclerView>(id).let { list ->
        if (!list.isShown) emptyList() else (0 until list.childCount).map { text(R.id.tvOrderNumber, list.getChildAt(it)) }
    }

    fun row(list: Int, orderId: Int): View = screen.findViewById<RecyclerView>(list).let { l ->
        (0 until l.childCount).map { l.getChildAt(it) }.first { text(R.id.tvOrderNumber, it) == "#$orderId" }
    }

    fun snacks(): List<String> = views(a.window.decorView)
        .filter { it.id == com.google.android.material.R.id.snackbar_text }.map { (it as TextView).text.toString() }

    /** The services started since the last call, as "component:action". */
    fun services(): List<String?> = generateSequence { shadowOf(app).nextStartedService }
        .map { "${it.component?.shortClassName}:${it.action}" }.toList()

    /** The order id of the detail screen opened last, or null. */
    fun opened(): Int? = shadowOf(a).nextStartedActivity?.let {
        assertEquals(OrderDetailActivity::class.java.name, it.component?.className)
        it.getIntExtra("extra_order_id", 0)
    }

    fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog
    fun message(): String = dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()
    fun confirm() = dialog()!!.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()

    /** Waits for a dialog other than the one showing before [action] and returns its message. */
    fun newDialog(action: () -> Unit): String {
        val before = dialog()
        action()
        TestHost.waitFor { dialog().let { it != null && it !== before && it.isShowing } }
        return message()
    }

    /** Pulls the list down as a finger would, far enough to refresh. */
    fun pull() {
        val v = screen.findViewById<View>(R.id.swipeRefresh)
        endAnimations(v)
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) = v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, v.width / 2f, y, 0))
        send(MotionEvent.ACTION_DOWN, 10f)
        for (i in 1..25) send(MotionEvent.ACTION_MOVE, 10f + i * 30)
        send(MotionEvent.ACTION_UP, 760f)
        endAnimations(v)
    }

    /** Robolectric runs view animations but draws no frame; the frame that ends one calls View.onAnimationEnd, played here. */
    private fun endAnimations(root: View) {
        TestHost.idle(1000)
        views(root).filter { shadowOf(it).animations.lastOrNull()?.hasEnded() == true }.forEach {
            shadowOf(it).clearAnimations()
            onAnimationEnd.invoke(it)
        }
        TestHost.idle()
    }

    fun requests(line: String) = server.requestLog.count { it == line }

    /**
     * Lets the realtime socket's last updates reach the main thread before the test ends: Robolectric drops the main
     * looper's pending messages between tests, and a LiveData whose posted value was dropped never posts again.
     */
    @After
    fun settle() {
        runCatching { TestHost.waitFor(3000) { WebSocketManager.getInstance(OkHttpClient()).isConnected() } }
        repeat(20) { TestHost.idle(); Thread.sleep(10) }
    }

    companion object {
        /** Other devices and drivers talking to the server. */
        val api by lazy { ApiService(OkHttpClient()) }
        private val onAnimationEnd = View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }
    }
}
