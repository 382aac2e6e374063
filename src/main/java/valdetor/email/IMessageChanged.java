package valdetor.email;

public interface IMessageChanged {
	/**
	 * Something about the message has changed, recheck message to see if anything changed.
	 */
	
	void changed( IMessage msg );
}
