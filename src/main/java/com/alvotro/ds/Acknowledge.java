/*
 * Wraps a parsed server reply tree: the constructor reads the status message and success flag from
 * it, and Failure turns a reply into an exception whose text comes from that same reply.
 */
package com.alvotro.ds;

public class Acknowledge {
    public String Message;
    public boolean Succeed;
    public TreeNode Answer;

    private static String decodeException(Acknowledge ack) {

        // Strips a fixed prefix and turns underscores into spaces, so Bad_Request after the prefix
        // becomes Bad Request.
        String m = ack.Message.replace("CodeItNow::", "").replace("_", " ");

        TreeNode dat = ack.Answer.findNode("#text");
        if (dat != null) {
            m += ": " + dat.Value;
        }

        return m;
    }

    public static class Failure extends DSException {

        public Acknowledge ServerAnswer;

        public Failure(Acknowledge ack) throws XMLError {
            super(decodeException(ack));
            ServerAnswer = ack;
        }
    }

    public Acknowledge( TreeNode answer ) throws DSException.ProtocolError {

        try {

            TreeNode stat = answer.nodeByName("STATUS");
            Message = stat.attrByName("MESSAGE").Value;
            // A root ACK of NOTIFY counts as success whatever the STATUS ID says.
            Succeed = stat.attrByName("ID").Value.equals("OK") ||
                      answer.attrByName("ACK").Value.equals("NOTIFY");
            Answer = answer;

        } catch (DSException.XMLError ex) {
            throw new DSException.ProtocolError("Required elements missing: " + ex);
        }
    }

    @Override
    public String toString() {
        return Answer.toString();
    }
}
