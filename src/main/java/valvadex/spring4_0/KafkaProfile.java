/*
 * Carries trace identity across Kafka messages. On the consuming side, recvKafkaHeader copies
 * record headers into a string map and may record them as a profile step. When multi-service
 * tracing is on, it also reads the traceparent, POID, caller, spec and custom-trace headers into
 * the given TraceContext, and falls back to createId for the mtid. On the producing side,
 * sendKafkaHeader writes the matching headers from the thread's current context and returns the
 * caller step id it used.
 */
package valvadex.spring4_0;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class KafkaProfile {

	/**
	 * Shared log budget for traceparent parse errors across both catch blocks and all calls; with
	 * the >= 0 test, 31 errors are logged before it goes quiet.
	 */
	static int mtraceErrorCount = 30;

	public static void recvKafkaHeader(TraceContext ctx, String topic, Headers headers) {

		if (ctx == null)
			return;

		Configure conf = Configure.getInstance();
		boolean trace_kafka_header_enabled = conf.getBoolean("trace_kafka_header_enabled", false);

		if (!(trace_kafka_header_enabled || ConfMTrace.mtrace_enabled)) {
			return;
		}

		Map<String, String> mapHeader = new HashMap<String, String>();

		if (headers != null) {
			headers.forEach(h -> {
				int len = 0;
				try {
					byte[] b = h.value();
					// Values are decoded with the platform default charset. A null value is stored
					// as the text "null", and for a 3000-byte value only the first 1024 bytes are
					// decoded. A repeated key keeps its last value.
					if (b == null) {
						mapHeader.put(h.key(), "null");
					} else {
						len = b.length;
						if (len > 1024) {
							mapHeader.put(h.key(), new String(b, 0, 1024));
						} else {
							mapHeader.put(h.key(), new String(b));
						}
					}
				} catch (Exception e) {
					// len is still 0 if the failure came before the length was read, giving
					// "byte[0]".
					mapHeader.put(h.key(), new StringBuilder("byte[").append(len).append("]").toString());
				}
			});
		}

		if (trace_kafka_header_enabled) {
			int start_time = ctx.getElapsedTime();
			int hash = HashUtil.hash("KAFKA-HEADERS");
			DataTextAgent.MESSAGE.add(hash, "KAFKA-HEADERS");
			MessageStep step = new MessageStep();
			step.hash = hash;
			step.start_time = start_time;

			StringBuilder vb = new StringBuilder();
			// Each header becomes one "key=value" line in HashMap order, with ignored keys shown
			// as "#" instead of their value.
			for (String key : mapHeader.keySet()) {
				vb.append(key).append("=");
				if (!ConfTrace.trace_http_header_ignore_keys.hasKey(key)) {
					vb.append(StringUtil.limiting(mapHeader.get(key), 1024)).append("\n");
				} else {
					vb.append("#\n");
				}
			}
			step.desc = vb.toString();
			ctx.profile.add(step);
		}

		if (ConfMTrace.mtrace_enabled) {

			String parentKey = mapHeader.get(ConfMTrace._trace_mtrace_traceparent_key);
			boolean hasTraceparentKey = false;
			long traceparentStepId = 0;
			if (parentKey != null) {
				hasTraceparentKey = true;
				String[] parts = parentKey.trim().split("-");
				// The value is split on '-'. For
				// "00-0000000000000000000000000000abcd-00000000000000ff-01", parts[1] is the
				// 32-hex-digit trace id and parts[2] is "00000000000000ff", which gives step id
				// 255 below.
				if (parts.length >= 4) {
					String mcallerTraceIdValue = parts[1];

					ctx.mcallerTraceparentValue = mcallerTraceIdValue;

					
					try {
						// The mtid is the hex after index 16 of parts[1], read unsigned:
						// "000000000000abcd" gives 43981. A zero result leaves mtid_build_checked
						// false, so createId may supply an mtid further down.
						String mtidHex = mcallerTraceIdValue.substring(16);
						ctx.mtid = Long.parseUnsignedLong(mtidHex, 16);
						if(ctx.mtid != 0) {
							ctx.mtid_build_checked = true;
						}
					} catch (Throwable e) {
                        if (mtraceErrorCount-- >= 0) {
						    Logger.println("traceparent", e);
                        }
					}

					try {

						traceparentStepId = Long.parseUnsignedLong(parts[2], 16);
						ctx.mcaller_stepId = traceparentStepId;
					} catch (Throwable e) {
                        if (mtraceErrorCount-- >= 0) {
						    Logger.println("traceparent", e);
                        }
					}
					
				}
			}

			String poid = mapHeader.get(ConfMTrace._trace_mtrace_poid_key);
			if (poid != null) {
				ctx.setCallerPOID(poid);

				if (ConfMTrace.mtid_mtrace_enabled) {
					String mstt = mapHeader.get(ConfMTrace._trace_mtrace_caller_key);
					if (mstt != null) {
						ctx.setTransferMTID_CALLERTX(mstt);
					}
				}

				if (ConfMTrace.stat_mtrace_enabled) {
					String val = mapHeader.get(ConfMTrace._trace_mtrace_spec_key1);
					if (val != null && val.length() > 0) {
						ctx.setTransferSPEC_URL1(val);
					}
				}
			}

			// the traceparent step id, when it could be read, wins over the one set from the caller header
			if (hasTraceparentKey && traceparentStepId != 0 && traceparentStepId != ctx.mcaller_stepId) {
				ctx.mcaller_stepId = traceparentStepId;
				ctx.mcaller_txid = 0;
			}

			if (ConfMTrace._custom_trace_header_enabled) {
				String custid = mapHeader.get(ConfMTrace.custom_trace_header_key);
				if (custid != null) {
					ctx.customTrace(custid);
				}
			}

			// createId may return 0, and the flag is set anyway, so a later pass through here
			// keeps that value.
			if (!ctx.mtid_build_checked) {
				ctx.mtid = createId();
				ctx.mtid_build_checked = true;
			}
		}
	}

	static long createId() {
		if (ConfMTrace.mtrace_rate <= 0)
			return 0;

		if (ConfMTrace.mtrace_alltx_enabled)
			return KeyGen.next();

		long next = KeyGen.next();

		// The hundreds and thousands digits of the key, 0 to 99 after Math.abs, act as a
		// percentage draw. For key 1234567 they are 45, so that key is kept only when mtrace_rate
		// exceeds 45.
		if (Math.abs((next / 100) % 100) < ConfMTrace.mtrace_rate) {
			return next;
		}

		return 0L;
	}

	public static long sendKafkaHeader(Headers headers) {
		long stepId = 0;
		try {
			if (ConfMTrace.mtrace_enabled) {
				TraceContext ctx = TraceContextManager.getLocalContext();
				if (ctx != null) {

					headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID().getBytes());

					if (ConfMTrace.stat_mtrace_enabled) {
						headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1().getBytes());
					}

					// A caller step id is drawn only when an mtid exists. Otherwise the
					// traceparent below is built with step id 0, and 0 is returned.
					if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0L) {
						stepId = TraceContext.getNextCallerStepId();
						headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId).getBytes());
					}

					if (ConfMTrace.mtrace_traceparent_enabled) {
						String traceparent = ctx.trasferMTID_TRACEPARENT(stepId);
						if (traceparent != null) {
							headers.add(ConfMTrace._trace_mtrace_traceparent_key, traceparent.getBytes());
						}
					}
				}
			}
		} catch (Throwable e) {
			Logger.println("A134", 10, e);
		}

		return stepId;
	}

}
