// Stand-in for the taurus client's Message, which cannot be had: a command and its parameters.
package taurus.client;

import com.taurus.core.entity.ITObject;

public class Message {

    public String command;

    public ITObject param;
}
