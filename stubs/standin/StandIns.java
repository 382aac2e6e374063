package standin;

/**
 * Starts every stand-in server of stubs/ for the README's runs and waits until killed. Each
 * stand-in joins by one line below.
 */
public class StandIns
{
	public static void main(String[] args) throws Exception
	{
		MailServer.start();
		HttpsServer.start();
		System.out.println("Stand-in servers running; stop with Ctrl-C.");
		Thread.currentThread().join();
	}
}
