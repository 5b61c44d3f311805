// Stand-in for the taurus client's MessageResponse, which cannot be had: the answer to a request.
package taurus.client;

public class MessageResponse {

    public Message messageData;

    public int returnCode;
}
