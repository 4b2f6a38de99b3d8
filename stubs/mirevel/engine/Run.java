// Does the engine's part, and no more: fills Msg from name=value arguments, calls PayB2cQuery and prints what it wrote into Etf.
package mirevel.engine;

import mirevel.UnionPay.B2c.UnionPayB2cQuery;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Msg;

public class Run {

	public static void main(String[] args) throws Exception {
		for (String arg : args) {
			int eq = arg.indexOf('=');
			Msg.setTmp(arg.substring(0, eq), arg.substring(eq + 1));
		}
		int result = UnionPayB2cQuery.PayB2cQuery();
		System.out.println("PayB2cQuery returned " + result);
		for (String name : new String[] { "OldSignMes", "OldSignStr", "queryResult", "respCode" })
			System.out.println(name + "=" + Etf.getChildValue(name));
	}
}
