/*
 * Holds a tree id and share name with the session and notifier used to end the tree. disconnect
 * builds a tree-disconnect message from the session's id, the session number and the tree id, then
 * sends it through the session. Only on a success status does it tell the notifier about the
 * session number and tree id; any other status goes to throwError.
 */
package app.smb.share;

import smb.protocol.SmbBuffer;
import smb.connection.ConnectionNotifier;
import smb.protocol.connection.signing.SmbSession;
import smb.protocol.smb2.AbstractSmb2Message;
import smb.protocol.smb2.Smb2Command;
import smb.protocol.smb2.SmbHeader;

import java.io.IOException;

/**
 * Represents a connection to a SMB tree.
 */
public final class TreeConnection {
    /**
     * Goes into the disconnect message and is passed to the notifier.
     */
    private final long treeId;
    private final String shareName;
    private final SmbSession session;
    private final ConnectionNotifier bus;

    public TreeConnection(
            final long treeId,
            final String shareName,
            final SmbSession session,
            final ConnectionNotifier bus
    ) {
        this.treeId = treeId;
        this.shareName = shareName;
        this.session = session;
        this.bus = bus;
    }

    /**
     * Disconnects from the tree.
     */
    public void disconnect() throws IOException {
        // Disconnect
        AbstractSmb2Message disconnect = new AbstractSmb2Message(
                session.getConnection().getSessionContext().getSessionId(),
                Smb2Command.SMB2_TREE_DISCONNECT,
                session.getSessionNumber(),
                treeId
        ) {
            @Override
            protected void writeBody(SmbBuffer buffer) {
                // The body is a single 16-bit value; the header comes from the message base class.
                buffer.writeShort(2);
            }
        };

        SmbHeader response = session.send(disconnect);
        // On failure the notifier is never reached, because of the return after throwError.
        if (!response.getStatus().isSuccess()) {
            response.throwError();
            return;
        }
        // Runs only after the server reported success for the disconnect.
        bus.notifyTransfer(session.getSessionNumber(), treeId);
    }

    public SmbSession getSession() {
        return session;
    }

    public String getShareName() {
        return shareName;
    }

    public long getTreeId() {
        return treeId;
    }

}
