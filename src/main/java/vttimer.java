class vttimer extends Thread {

	private telnet term;
	private int delay;
	private int length;

	public vttimer(telnet t, int seconds) {
		term = t;
		delay = seconds;
		// Being a daemon, it never keeps the JVM running.
		setDaemon(true);
	}   // vttimer

	public void run() {
		for (;;) {
			// Waits delay seconds, then calls scrollTitle with 1, 2, 3... every 100 ms until it returns
			// false.
			try {Thread.sleep(1000 * delay);}
			catch (InterruptedException e) {}
			int i = 1;
			while (term.scrollTitle(i)) {
				try {Thread.sleep(100);}
				catch (InterruptedException e) {}
				i++;
			}
		}
	}   // run

}   // vttimer
