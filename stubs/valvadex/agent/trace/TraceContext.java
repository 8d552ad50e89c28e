// Stand-in for the agent that loads this plug-in: one transaction, with the fields and methods
// that the plug-in uses, and the steps that it records.
package valvadex.agent.trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import valvadex.agent.api.trace.Response;
import valvadex.lang.step.SqlStepX;
import valvadex.util.KeyGen;

public class TraceContext {
	public final String name;
	public final long txid = KeyGen.next();
	public final long startTime = System.currentTimeMillis();
	public final List<Object> profile = new CopyOnWriteArrayList<Object>();

	public long mtid;
	public boolean mtid_build_checked;
	public long mcaller_txid;
	public long mcaller_stepId;
	public String mcaller_poid;
	public String mcaller_spec;
	public String mcallerTraceparentValue;
	public String custid;

	public long httpc_stepId;
	public boolean is_llm_call;
	public Object option;
	public long rs_async_stime;
	public SqlStepX rs_async_sql;

	public volatile boolean closed;
	public Response response;
	public int status;
	public Throwable error;

	public TraceContext(String name) {
		this.name = name;
	}

	public int getElapsedTime() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	public static String transferPOID() {
		return "valvadex-agent-stand-in";
	}

	public static long getNextCallerStepId() {
		return KeyGen.next();
	}

	public String transferSPEC_URL1() {
		return name;
	}

	public void setTransferSPEC_URL1(String spec) {
		this.mcaller_spec = spec;
	}

	public void setCallerPOID(String poid) {
		this.mcaller_poid = poid;
	}

	public String transferMTID_CALLERTX(long stepId) {
		return mtid + "," + txid + "," + stepId;
	}

	public void setTransferMTID_CALLERTX(String text) {
		String[] ids = text.split(",");
		if (ids.length == 3) {
			this.mtid = Long.parseLong(ids[0].trim());
			this.mcaller_txid = Long.parseLong(ids[1].trim());
			this.mcaller_stepId = Long.parseLong(ids[2].trim());
			this.mtid_build_checked = this.mtid != 0;
		}
	}

	public String trasferMTID_TRACEPARENT(long stepId) {
		if (mtid == 0)
			return null;
		return String.format("00-%016x%016x-%016x-01", 0L, mtid, stepId);
	}

	public void customTrace(String custid) {
		this.custid = custid;
	}
}
