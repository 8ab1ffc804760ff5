import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * Scripting front end over one telnet session. Callers connect, wait for input or a cursor
 * position, read the screen and send text. It also keeps its own name/value table, which
 * getParameter answers from.
 */
public class api_telnet
{
   private telnet session;
   private URL base_url=null;
   /**
    * Rows and columns are filled from index 1 (rows 1..24, columns 1..132), so row 0 and column 0
    * are never written.
    */
   private byte[][] display_buffer=new byte[25][133];
   private final int max_params=40;
   /**
    * One spare slot: add_param writes at param_count before checking the limit. Once 40 entries
    * exist, later calls keep overwriting index 40, which getParameter never reaches.
    */
   private String[] param_names=new String[max_params+1];
   private String[] param_values=new String[max_params+1];
   private int param_count=0;
   public boolean get_connect_status()
   {
      return(session.connected);
   }
   public boolean do_connect(String ip,int port)
   {
      // check if it is not already connected
      if (session.connected) return false;
      if (ip.length()>0 && port!=0)
      {
	 session.do_connect(ip,port);
	 return true;
      } else return false;
   }
   public int get_screen_size()
   {
      // Width goes in the high bits and height in the low 8 bits, so height must stay below 256.
      // For example 80x24 packs to 80*256+24 = 20504.
      return((session.screen.WIDTH<<8)+session.screen.HEIGHT);
   }
   /**
    * Polls every 100 ms. A timeout of 0 or less waits without limit. Returns an empty array at
    * once when session.disposed is set, or after the timeout.
    */
   public int[] do_wait_user_action(int timeout,boolean init_keyb_buffer,boolean clear_keyb_buffer_end)
   {
      boolean res=true;
      int start,finish;
      if (session.disposed) return new int[0];
      if (init_keyb_buffer)
      {
	 session.keyCount=0;
      }
      while (res==true)
      {
	 if (session.keyCount>0)
	 {
	    int res2[];
	    int idx=0;
	    start=session.keyIndex;
	    finish=session.keyCount;
	    res2=new int[finish];
	    // Walks backwards from just before keyIndex and wraps to maxKeyBuffer below zero, so the result is
	    // oldest first. With keyIndex=1, keyCount=3 and maxKeyBuffer=9 it reads 0, 9, 8, giving [keyBuffer[8], keyBuffer[9],
	    // keyBuffer[0]].
	    idx=finish-1;
	    while (idx>=0)
	    {
	       start-=1;
	       if (start<0) start=session.maxKeyBuffer;
	       res2[idx]=session.keyBuffer[start];
	       idx-=1;
	    }
	    if (clear_keyb_buffer_end==true)
	    {
	       session.keyCount=0;
	    }
	    return res2;
	 } else
	 {
	    try
	    {
	       Thread.sleep(100);
	    } catch (InterruptedException e) {}
	    if (timeout>0)
	    {
	       timeout-=100;
	       if (timeout<=0) res=false;
	    }
	 }
      }
      return new int[0];
   }
   public byte[] do_read_fifo(boolean clear_buffer)
   {
      int start,finish;
      byte res[];
      start=session.outIndex;
      finish=session.outCount;
      // optionally reset the new-input flag
      if (clear_buffer) session.dataReceived=false;
      res=new byte[finish];
      // Same backward ring copy as in do_wait_user_action, over outBuffer, wrapping to maxOutBuffer.
      int idx=(finish-1);
      while (idx>=0)
      {
	 start-=1;
	 if (start<0) start=session.maxOutBuffer;
	 res[idx]=session.outBuffer[start];
	 idx-=1;
      }
      // The count is reset only after the copy, so the loop above still sees the full length.
      if (clear_buffer==true)
	 session.outCount=0;
      return res;
   }
   public boolean do_search(byte[] str,String what)
   {
      // The deprecated byte constructor gives each byte its own char, so positions match the byte
      // array.
      String field=new String(str,0);
      if (field.lastIndexOf(what)==-1)
      {
	 return false;
      } else
      {
	 return true;
      }
   }
   public void do_close()
   {
      session.quit();
   }
   public boolean use_display(boolean make_me_kiosk,boolean allow_dialogs)
   {
      // Each call replaces the session. All flags are set before init() and start() run.
      session=new telnet();
      if (make_me_kiosk) session.disposed=true;
      if (allow_dialogs) session.standalone=true;
      session.framed=true;
      session.setApiHost(this);
      session.init();
      session.start();
      if (make_me_kiosk && session.showDemo) System.exit(0);
      return true;
   }
   public void add_param(String pname,String pvalue)
   {
      param_names[param_count]=pname;
      param_values[param_count]=pvalue;
      if (param_count<max_params)
      {
	 param_count++;
      }
   }
   /**
    * At least one 100 ms sleep happens before dataReceived is checked. Returns false when connected drops or the
    * timeout runs out. A timeout of 0 or less never expires.
    */
   public boolean do_wait_input(int timeout)
   {
      boolean res=true;
      while (res==true)
      {
	 // means that there is no connect anymore
	 if (session.connected==false)
	 {
	    return false;
	 }
	 try
	 {
	    Thread.sleep(100);
	 } catch (InterruptedException e)
	 {
	 }
	 if (timeout>0)
	 {
	    timeout-=100;
	    if (timeout<=0) res=false;
	 }
	 if (session.dataReceived) res=false;
      }
      return session.dataReceived;
   }
   public void goto_front()
   {
      session.goto_front();
   }
   public boolean do_load_config(String pname)
   {
      DataInputStream inld=null;
      String line;
      String p1,p2;
      FileInputStream fis;
      int ld;
      boolean loaded=true;
      try
      {
	 fis=new FileInputStream(pname);
	 inld=new DataInputStream(fis);
	 // Text after the first '=' is the value, including any later '='. Only trailing spaces are
	 // trimmed, so "host=abc  " stores "abc".
	 while ((line=inld.readLine())!=null)
	 {
	    // A line without a name and an equals sign is skipped.
	    if (line.length()>0 && line.charAt(0)!='#' && line.indexOf('=')>0)
	    {
	       StringTokenizer js=new StringTokenizer(line,"=");
	       p1=js.nextToken();
	       p2=line.substring(p1.length()+1);
	       ld=p2.length()-1;
	       while (ld>0 && p2.charAt(ld)==' ')
	       {
		  ld--;
	       }
	       p2=p2.substring(0,ld+1);
	       add_param(p1,p2);
	    }
	 }
      } catch (Exception e)
      {
	 loaded=false;
      }
      try
      {
	 if (inld!=null)
	    inld.close();
      } catch (Exception efin)
      {
      }
      return loaded;
   }
   public boolean do_load_config(URL url,String name)
   {
      // base_url is kept even when the load below fails.
      base_url=url;
      DataInputStream inld=null;
      URL url1;
      String line;
      String p1,p2;
      int ld;
      boolean loaded=true;
      try
      {
	 url1 = new URL(base_url, name);
	 inld=new DataInputStream(url1.openStream());
	 while ((line=inld.readLine())!=null)
	 {
	    // A line without a name and an equals sign is skipped.
	    if (line.length()>0 && line.charAt(0)!='#' && line.indexOf('=')>0)
	    {
	       StringTokenizer js=new StringTokenizer(line,"=");
	       p1=js.nextToken();
	       p2=line.substring(p1.length()+1);
	       ld=p2.length()-1;
	       while (ld>0 && p2.charAt(ld)==' ')
	       {
		  ld--;
	       }
	       p2=p2.substring(0,ld+1);
	       add_param(p1,p2);
	    }
	 }
      } catch (Exception e)
      {
	 loaded=false;
      }
      try
      {
	 if (inld!=null)
	    inld.close();
      } catch (Exception efin)
      {
      }
      return loaded;
   }
   public boolean do_write_text(byte[] data)
   {
      if (session.connected==false)
      {
	 return false;
      }
      try
      {
	 session.netConnection.telnet_send(data,data.length);
      } catch (IOException e)
      {
	 return false;
      }
      return true;
   }
   public boolean do_write_text(String str)
   {
      // The deprecated getBytes keeps only the low 8 bits of each char.
      byte[] data=new byte[str.length()];
      str.getBytes(0,str.length(),data,0);
      if (session.terminal.isLocalEcho())
      {
	 session.terminal.write(str);
	 session.requestRepaint();
      }
      return do_write_text(data);
   }
   public byte[][] do_read_all()
   {
      int x,y;
      short[] line_info;
      session.dataReceived=false;
      for (y=1;y<=session.screen.HEIGHT;y++)
      {
	 line_info=session.screen.getRow(y);
	 for (x=1;x<=132;x++)
	 {
	    display_buffer[y][x]=(byte)line_info[x];
	 }
      }
      return display_buffer;
   }
   public void do_disconnect()
   {
      if (session.connected) session.disconnect();
   }
   public void set_exit_way(boolean how)
   {
      session.exitOnStop=how;
   }
   public boolean do_wait_position(int timeout,int x,int y)
   {
      boolean res=true;
      session.terminal.watchCol=x;
      session.terminal.watchRow=y;
      session.terminal.watchEnabled=true;
      // Raises watchEnabled with the target, then waits until watchEnabled is cleared elsewhere. The timeout is
      // checked at the top of the next pass, and 0 or less waits without limit.
      do
      {
	 if (res==false) return false;
	 // means that there is no connect anymore
	 if (session.connected==false)
	 {
	    return false;
	 }
	 try
	 {
	    Thread.sleep(100);
	 } catch (InterruptedException e)
	 {
	 }
	 if (timeout>0)
	 {
	    timeout-=100;
	    if (timeout<=0) res=false;
	 }
      } while (session.terminal.watchEnabled);
      return true;
   }
   public String getParameter(String name)
   {
      int it=0;
      // The first matching entry wins, so a repeated name added later is never returned.
      while (it<param_count && name.equals(param_names[it])==false)
      {
	 it++;
      }
      if (it!=param_count)
      {
	 return param_values[it];
      } else return null;
   }
   public void goto_back()
   {
      session.goto_back();
   }
   public URL get_base_url()
   {
      return base_url;
   }
   public int get_xy()
   {
      return session.terminal.getCursorPosition();
   }
}
