// Stand-in for the USC speech SDK's recogniser engine cn.gardario.asr.f, which the first commit's
// cn.gardario.profession.USCRecognizer drives. There is no recognition cloud. b() records 16 kHz mono
// 16-bit PCM through android.media.AudioRecord in 100 ms chunks, reports each chunk's volume (dB of its
// RMS) and, after a stretch of silence (3 s with no voice at all, or 1.5 s after voice), one VAD
// timeout; recording goes on until c() (stop; also after 60 s), which takes as transcript the UTF-8
// text carried in the recorded bytes (invalid bytes and control characters dropped; silence gives no
// result) and ends; d() cancels. Recording keeps pace with the app's clock (SystemClock.uptimeMillis;
// under Robolectric the main looper's clock). a(Map) (user words upload) has no cloud to go to: it is
// kept (lastUserData()) and reports success. Listener calls arrive on the main thread.
package cn.gardario.asr;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

public class f {
	private static final String TAG = "USCEngine";
	private static final int RATE = 16000;
	private static final int CHUNK = RATE * 2 / 10;
	private static final double VOICE_RMS = 200;
	private static final long SILENCE_NO_VOICE_MS = 3000;
	private static final long SILENCE_AFTER_VOICE_MS = 1500;
	private static final long MAX_MS = 60000;

	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile i listener;
	private boolean keepData;
	private volatile Session session;
	private static Map lastUserData;

	public f(Context context) {
	}

	/** The app key: no cloud, so it is not checked. */
	public void a(String appKey) {
	}

	public void a(i listener) {
		this.listener = listener;
	}

	public void a(boolean recordingDataEnable) {
		keepData = recordingDataEnable;
	}

	/** The user data last uploaded through a(Map), or null. */
	public static synchronized Map lastUserData() {
		return lastUserData;
	}

	public void a(Map userData) {
		synchronized (f.class) {
			lastUserData = userData;
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onUploadUserData(b.OK);
			}
		});
	}

	public void b() {
		Session s = session;
		if (s != null && s.isAlive() && !s.stopping && !s.cancelled) {
			return;
		}
		session = new Session(keepData);
		session.start();
	}

	public void c() {
		Session s = session;
		if (s != null) {
			s.stopping = true;
		}
	}

	public void d() {
		Session s = session;
		if (s != null) {
			s.cancelled = true;
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onCancel();
			}
		});
	}

	private void post(final Runnable r) {
		main.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					r.run();
				}
			}
		});
	}

	static double rms(byte[] buf, int n) {
		double sum = 0;
		int count = 0;
		for (int k = 0; k + 1 < n; k += 2) {
			short s = (short) ((buf[k] & 0xff) | (buf[k + 1] << 8));
			sum += (double) s * s;
			count++;
		}
		return count == 0 ? 0 : Math.sqrt(sum / count);
	}

	static String transcript(byte[] bytes) {
		String s = new String(bytes, StandardCharsets.UTF_8);
		StringBuilder t = new StringBuilder();
		for (int k = 0; k < s.length(); k++) {
			char ch = s.charAt(k);
			if (ch != '\uFFFD' && !Character.isISOControl(ch)) {
				t.append(ch);
			}
		}
		return t.toString().trim();
	}

	private class Session extends Thread {
		volatile boolean stopping;
		volatile boolean cancelled;
		private final boolean keep;

		Session(boolean keep) {
			super("usc-recording");
			this.keep = keep;
		}

		private void deliver(final Runnable r) {
			post(new Runnable() {
				@Override
				public void run() {
					if (!cancelled) {
						r.run();
					}
				}
			});
		}

		@Override
		public void run() {
			AudioRecord rec;
			try {
				int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, Math.max(min, CHUNK * 2));
				if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
					rec.release();
					throw new IllegalStateException("AudioRecord not initialised");
				}
				rec.startRecording();
			} catch (RuntimeException e) {
				Log.w(TAG, "cannot record", e);
				deliver(new Runnable() {
					@Override
					public void run() {
						listener.onEnd(b.ERR_RECORD);
					}
				});
				return;
			}
			deliver(new Runnable() {
				@Override
				public void run() {
					listener.onRecordingStart();
				}
			});
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			final ArrayList<byte[]> chunks = new ArrayList<byte[]>();
			long startMs = SystemClock.uptimeMillis();
			long total = 0;
			long lastVoiceMs = -1;
			boolean vadSent = false;
			byte[] buf = new byte[CHUNK];
			try {
				while (!stopping && !cancelled) {
					int n = rec.read(buf, 0, CHUNK);
					if (n < 0) {
						break;
					}
					if (n == 0) {
						Thread.sleep(10);
						continue;
					}
					all.write(buf, 0, n);
					if (keep) {
						chunks.add(Arrays.copyOf(buf, n));
					}
					total += n;
					double rms = rms(buf, n);
					final double volume = rms > 1 ? 20 * Math.log10(rms) : 0;
					deliver(new Runnable() {
						@Override
						public void run() {
							listener.onUpdateVolumn(volume);
						}
					});
					long recMs = total * 1000 / (RATE * 2);
					if (rms >= VOICE_RMS) {
						lastVoiceMs = recMs;
					}
					if (!vadSent && (lastVoiceMs < 0 ? recMs >= SILENCE_NO_VOICE_MS
							: recMs - lastVoiceMs >= SILENCE_AFTER_VOICE_MS)) {
						vadSent = true;
						deliver(new Runnable() {
							@Override
							public void run() {
								listener.onVADTimeout();
							}
						});
					}
					if (recMs >= MAX_MS) {
						break;
					}
					// a source that answers at once (no real microphone) is kept to the app's clock
					while (!stopping && !cancelled && recMs > SystemClock.uptimeMillis() - startMs) {
						Thread.sleep(5);
					}
				}
			} catch (InterruptedException e) {
				cancelled = true;
			} finally {
				rec.stop();
				rec.release();
			}
			final String text = transcript(all.toByteArray());
			deliver(new Runnable() {
				@Override
				public void run() {
					listener.onRecordingStop(chunks);
					if (text.length() > 0) {
						listener.onResult(text, true);
					}
					listener.onEnd(b.OK);
				}
			});
		}
	}
}
