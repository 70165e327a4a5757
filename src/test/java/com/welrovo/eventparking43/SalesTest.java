package com.welrovo.eventparking43;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SalesTest extends AppTestBase {

	@Test
	public void cashSalePrintsTheReceiptAndRecordsIt() throws Exception {
		pairDevices(true);
		MainMenu menu = signIn();
		assertEquals(3, menu.CurrentPrinterStatus);
		menu.findViewById(R.id.btncash).performClick();
		idle(300);
		assertEquals("CASH Receipt/Status: 1001", text(menu, R.id.textProgress));
		String receipt = written(menu.tmpBTSocket);
		assertTrue(receipt, receipt.contains("Receipt: 1001") && receipt.contains("Tender: CASH"));
		assertTrue(file(PermitTrans.FILE).contains("|CASH|APPROVED:1001:LT1|10.00|LT1|Pat Smith"));
	}
}
