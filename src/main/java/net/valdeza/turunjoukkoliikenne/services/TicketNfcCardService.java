/*
 * Answers an NFC reader through host card emulation with the current ticket's identifier. On each
 * command APDU the service rebuilds the SELECT AID command from the nfc_aid string resource. Only
 * an exact byte match gets a reply of the ticket's unique id bytes followed by the 9000 status;
 * anything else gets STATUS_ERROR. The ticket comes from a static TicketProvider that other code
 * must install with setTicketProvider before a reader taps. If no provider or no ticket is
 * present, the reply is just the status.
 */
package net.valdeza.turunjoukkoliikenne.services;

import android.annotation.TargetApi;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.helper.FormatUtils;

import java.util.Arrays;

import net.payiq.korsisaari.R;

import shop.model.BoughtProduct;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class TicketNfcCardService extends HostApduService {
    /**
     * Status word appended after the payload of a successful SELECT.
     */
    private static final byte[] STATUS_OK = FormatUtils.hexToBytes("9000");
    /**
     * Response for any command other than the expected "SELECT AID"
     */
    private static final byte[] STATUS_ERROR = FormatUtils.hexToBytes("0000");
    /**
     * Static, so one provider is shared by every instance the system creates; it stays null until
     * setTicketProvider is called.
     */
    private static TicketProvider ticketProvider = null;

    /**
     * Builds a "SELECT AID" APDU command using the provided AID
     *
     * @param aid - AID String of Service(Card) that need to connect.
     * @return command APDU.
     */
    private static byte[] buildSelectApdu(String aid) {
        // Format: [Class | Instruction | Parameter 1 | Parameter 2 | Length | Data]
        return FormatUtils.hexToBytes("00A40400" + String.format("%02X",
                (aid.length() / 2)) + aid);
    }

    public static void setTicketProvider(TicketProvider provider) {
        ticketProvider = provider;
    }

    @Override
    public void onDeactivated(int reason) {
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        // The length byte is the AID's hex-digit count halved, so a 10-digit AID gives "05" after
        // the "00A40400" header.
        byte[] selectApdu = buildSelectApdu(this.getString(R.string.nfc_aid));
        new StringBuilder().append("Received APDU: ").append(FormatUtils.bytesToHex(commandApdu));
        if (Arrays.equals(selectApdu, commandApdu)) {
            // Stays empty when there is no provider or no ticket, so the reply is then only the
            // 9000 status.
            String ticketId = "";
            if (ticketProvider != null) {
                BoughtProduct ticket = ticketProvider.getTicket();
                if (ticket != null) {
                    // Tickets meant for another NFC mode are refused with the error status instead
                    // of an id.
                    if (!ticket.getNfc().equals("hce_kitkat_nfc-a_iso-dep")) {
                        return STATUS_ERROR;
                    }
                    ticketId = ticket.getUniqueId();
                }
            }
            // getBytes() uses the platform default charset.
            byte[] payload = ticketId.getBytes();
            Log.i("AcmeApdu", "Send Acme ticket");
            return FormatUtils.concat(payload, new byte[][]{STATUS_OK});
        } else {
            return STATUS_ERROR;
        }
    }

    /**
     * Supplies the ticket to send; it is called on every matching SELECT, so the ticket may change
     * between taps.
     */
    public static abstract class TicketProvider {
        public abstract BoughtProduct getTicket();
    }
}
