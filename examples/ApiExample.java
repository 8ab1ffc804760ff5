/*
 * Drives one telnet session through the scripting library api_telnet.
 *
 *   java -cp target/classes examples/ApiExample.java HOST PORT [CONFIG]
 */
public class ApiExample {
  public static void main(String[] args) {
    api_telnet api = new api_telnet();
    api.do_load_config(args.length > 2 ? args[2] : "telnet.cfg");
    api.use_display(false, true);
    api.set_exit_way(false);
    if (!api.do_connect(args[0], Integer.parseInt(args[1]))) {
      System.out.println("Cannot connect");
      api.do_close();
      return;
    }

    boolean found = false;
    while (!found && api.do_wait_input(10000)) {
      for (byte[] row : api.do_read_all()) {
        found = found || api.do_search(row, "login:");
      }
    }
    System.out.println("login: prompt found: " + found);

    api.do_write_text("guest\r");
    // The host echoes the line and asks for the password on row 2.
    boolean moved = api.do_wait_position(10000, 11, 2);
    int xy = api.get_xy();
    System.out.println("cursor reached: " + moved + ", row " + (xy >> 8) + " column " + (xy & 0xff));
    System.out.println("host sent: " + new String(api.do_read_fifo(true), java.nio.charset.StandardCharsets.ISO_8859_1));

    api.do_disconnect();
    api.do_close();
  }
}
