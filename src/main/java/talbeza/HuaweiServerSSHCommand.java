/*
 * Wraps one SSH session to a remote host. Each instance takes its session from an SSH2Instance
 * shared by all instances. Connect, disconnect and command calls are asynchronous and deliver
 * their result to a listener along with a context object. A reentrant lock guards the session and
 * the connected flag: the connect listener sets the flag, and isConnected reads it back and clears
 * it when the session reports a lost link. After a successful connect, beginKeepAlive starts a
 * per-instance timer that sends a probe every 30 seconds, with at most one probe outstanding.
 */
package talbeza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ni.ssh2lib.SSH2Impl;
import ni.ssh2lib.SSH2Instance;
import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class HuaweiServerSSHCommand {

	
	/**
	 * Seconds; the connect listener in this document multiplies the timeout field by 1000 before
	 * passing it to setTimeout.
	 */
	public static final int defaultTimeout = 10;
	protected static final String defaultPort = "22";
	protected static final boolean defaultAuth = false;

	public String address = "";
	public String user = "";
	public String password = "";
	
	/**
	 * Kept as text; the connect listener parses it with Integer.parseInt, so a non-numeric value
	 * fails before any connect starts.
	 */
	public String port = defaultPort;
	public int timeout = defaultTimeout;
	protected boolean enableAuth = defaultAuth;
	
	private boolean bConnected = false;

	/**
	 * Static, so every instance obtains its session from this one SSH2Instance.
	 */
	private static SSH2Instance ssh2 = new SSH2Instance();
	private SSH2Impl session;
	/**
	 * It must be reentrant: beginKeepAlive and isConnected call endKeepAlive while already holding
	 * this lock, and endKeepAlive locks it again.
	 */
	private Lock cmdLock = new ReentrantLock();
	private static final String TIMER_THREAD_NAME = "Huawei MM910 Session Timer";
	private Timer timer;
	private KeepAliveTimerTask sshSessionAliveTask;

	public HuaweiServerSSHCommand() {
		session = ssh2.createImplement();
	}

	/**
	 * Passes the value to the session unchanged; the caller chooses the unit.
	 */
	public void setTimeout(int timeout){
		session.setTimeout(timeout);
	}
	
	/**
	 * Applies enableAuth, false by default, to this instance's session through the shared
	 * SSH2Instance; the connect listener calls this before each connect.
	 */
	public void setAuth() throws PluginInitializationException {		
		ssh2.setInstance(session, enableAuth);
	}
	
	public void setConnected(boolean isConnected) {
		cmdLock.lock();
		bConnected = isConnected;
		cmdLock.unlock();
	}
	
	/**
	 * Checks the live session first, so a link dropped since connect reads as false and its
	 * keep-alive timer is stopped, even if setConnected(true) was the last call.
	 */
	public boolean isConnected() {
		cmdLock.lock();
		try {
			if (!session.isConnected()){
				bConnected = false;
				endKeepAlive();
			}
			return bConnected;
		} finally {
			cmdLock.unlock();
		}
	}
	
	/**
	 * Only starts the connect; success or failure arrives later at the listener with context. The
	 * prompt and single-shell-channel settings are set before each connect. The address and port
	 * arguments are used here, not the fields of the same names.
	 */
	public void asynConnect(String address, int port, String user, String password,
			SSH2ResponseListener listener, HuaweiServerSSHCtx context) throws IOException {
		cmdLock.lock();
		try {
			session.setPrompt(":/->");
			session.setUseOneShellChannel(true);
			session.asynConnect(address, port, user, password, enableAuth, listener,
					context);
		} finally {
			cmdLock.unlock();
		}
	}
	
	public synchronized void asynDisconnect(SSH2ResponseListener listener,
			HuaweiServerSSHCtx context) {
		cmdLock.lock();
		try {
			session.asynDisconnect(listener, context);
		} finally {
			cmdLock.unlock();
		}
	}
	
	public synchronized void executeCommand(String cmd,
			SSH2ResponseListener listener, HuaweiServerSSHCtx context)
			throws IOException {
		cmdLock.lock();
		try {
			// The reply goes to listener with context; the last argument is passed through as
			// given.
			session.asynExec(cmd, listener, context, 1);
		} finally {
			cmdLock.unlock();
		}
	}
	
	/**
	 * Any running keep-alive is ended first, and that also discards its timer, so a new timer
	 * thread is made on each call because a cancelled Timer cannot take new tasks. The first probe
	 * fires 30 seconds from now and then every 30000 ms at a fixed rate.
	 */
	public void beginKeepAlive() {
		cmdLock.lock();
		try {
			endKeepAlive();
			int checkInterval = 30;
			Calendar now = Calendar.getInstance();
			now.add(Calendar.SECOND, checkInterval);
			sshSessionAliveTask = new KeepAliveTimerTask();
			if (timer == null) {
				timer = new Timer(TIMER_THREAD_NAME);
			}
			timer.scheduleAtFixedRate(sshSessionAliveTask, now.getTime(), checkInterval * 1000L);

		} catch (Exception ex) {
			// keep-alive is best effort; failures are ignored
		} finally {
			cmdLock.unlock();
		}
	}
	
	
	/**
	 * Does nothing when no task or timer exists; nulling both lets beginKeepAlive start over.
	 */
	public void endKeepAlive() {
		cmdLock.lock();
		try {
			if (sshSessionAliveTask != null) {
				sshSessionAliveTask.cancel();
				sshSessionAliveTask = null;
			}
			if (timer != null) {
				timer.purge();
				timer.cancel();
				timer = null;
			}
		} catch (Exception ex) {
			PluginLogger.info("huaweiMM910 session endKeepAlive with exception:"+ex.getMessage());
		} finally {
			cmdLock.unlock();
		}
	}

	class KeepAliveTimerTask extends TimerTask {
		/**
		 * True while a probe is out; the probe's reply or a send failure clears it, so a reply
		 * that never comes leaves every later run only logging.
		 */
		private AtomicBoolean sent = new AtomicBoolean(false);
		@Override
		public void run() {
			HuaweiServerSSHCommand.this.cmdLock.lock();
			try {
				if (sent.get()) { 
					PluginLogger.info("Last keeping alive message has not been returned");
					return;
				}
				// A dropped session gets no probe; isConnected is what notices the drop and stops
				// this timer.
				if (!HuaweiServerSSHCommand.this.session.isConnected())
				{
					return;
				}
				sent.set(true);
				// The reply text is ignored and only its arrival matters; no context object is
				// passed.
				HuaweiServerSSHCommand.this.session.asynExec("smmget -d productname", new SSH2ResponseListener() {
							
							@Override
							public void onResponse(String response, SSH2TransmitCtx ctx){
								sent.set(false);
							}

					}, null, 1);
			} catch(Exception ex) {
				sent.set(false);
				PluginLogger.info("Send SSH alive message with exception:"+ex.getMessage());
			} finally {
				HuaweiServerSSHCommand.this.cmdLock.unlock();
			}
			
			
		}
	}
}
