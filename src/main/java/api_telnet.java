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
      return(session.a185);
   }
   public boolean do_connect(String ip,int port)
   {
      // check if it is not already connected
      if (session.a185) return false;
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
      return((session.a193.WIDTH<<8)+session.a193.HEIGHT);
   }
   /**
    * Polls every 100 ms. A timeout of 0 or less waits without limit. Returns an empty array at
    * once when session.a88 is set, or after the timeout.
    */
   public int[] do_wait_user_action(int timeout,boolean init_keyb_buffer,boolean clear_keyb_buffer_end)
   {
      boolean res=true;
      int start,finish;
      if (session.a88) return new int[0];
      if (init_keyb_buffer)
      {
	 session.a86=0;
      }
      while (res==true)
      {
	 if (session.a86>0)
	 {
	    int res2[];
	    int idx=0;
	    start=session.a87;
	    finish=session.a86;
	    res2=new int[finish];
	    // Walks backwards from just before a87 and wraps to a78 below zero, so the result is
	    // oldest first. With a87=1, a86=3 and a78=9 it reads 0, 9, 8, giving [a85[8], a85[9],
	    // a85[0]].
	    idx=finish-1;
	    while (idx>=0)
	    {
	       start-=1;
	       if (start<0) start=session.a78;
	       res2[idx]=session.a85[start];
	       idx-=1;
	    }
	    if (clear_keyb_buffer_end==true)
	    {
	       session.a86=0;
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
      start=session.a83;
      finish=session.a84;
      // optionally reset the new-input flag
      if (clear_buffer) session.a81=false;
      res=new byte[finish];
      // Same backward ring copy as in do_wait_user_action, over a82, wrapping to a77.
      int idx=(finish-1);
      while (idx>=0)
      {
	 start-=1;
	 if (start<0) start=session.a77;
	 res[idx]=session.a82[start];
	 idx-=1;
      }
      // The count is reset only after the copy, so the loop above still sees the full length.
      if (clear_buffer==true)
	 session.a84=0;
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
      session.a298();
   }
   public boolean use_display(boolean make_me_kiosk,boolean allow_dialogs)
   {
      // Each call replaces the session. All flags are set before init() and start() run.
      session=new telnet();
      if (make_me_kiosk) session.a88=true;
      if (allow_dialogs) session.a188=true;
      session.a189=true;
      session.a418(this);
      session.init();
      session.start();
      if (make_me_kiosk && session.a186) System.exit(0);
      return true;
   }
   public void add_param(String pname,String pvalue)
   {
      param_names[param_count]=new String(pname);
      param_values[param_count]=new String(pvalue);
      if (param_count<max_params)
      {
	 param_count++;
      }
   }
   /**
    * At least one 100 ms sleep happens before a81 is checked. Returns false when a185 drops or the
    * timeout runs out. A timeout of 0 or less never expires.
    */
   public boolean do_wait_input(int timeout)
   {
      boolean res=true;
      while (res==true)
      {
	 // means that there is no connect anymore
	 if (session.a185==false)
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
	 if (session.a81) res=false;
      }
      return session.a81;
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
      try
      {
	 fis=new FileInputStream(pname);
	 inld=new DataInputStream(fis);
	 // Text after the first '=' is the value, including any later '='. Only trailing spaces are
	 // trimmed, so "host=abc  " stores "abc".
	 while ((line=inld.readLine())!=null)
	 {
	    if (line.length()>0 && line.charAt(0)!='#')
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
	 return false;
      }
      try
      {
	 if (inld!=null)
	    inld.close();
      } catch (Exception efin)
      {
      }
      return true;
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
      try
      {
	 url1 = new URL(base_url, name);
	 inld=new DataInputStream(url1.openStream());
	 while ((line=inld.readLine())!=null)
	 {
	    if (line.length()>0 && line.charAt(0)!='#')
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
	 return false;
      }
      return true;
   }
   public boolean do_write_text(byte[] data)
   {
      if (session.a185==false)
      {
	 return false;
      }
      try
      {
	 session.a191.telnet_send(data,data.length);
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
      if (session.a192.a544())
      {
	 session.a192.write(new String(str));
	 session.a401();
      }
      return do_write_text(data);
   }
   public byte[][] do_read_all()
   {
      int x,y;
      short[] line_info;
      session.a81=false;
      for (y=1;y<=24;y++)
      {
	 line_info=session.a193.a626(y);
	 for (x=1;x<=132;x++)
	 {
	    display_buffer[y][x]=(byte)line_info[x];
	 }
      }
      return display_buffer;
   }
   public void do_disconnect()
   {
      if (session.a185) session.a330();
   }
   public void set_exit_way(boolean how)
   {
      session.a73=how;
   }
   public boolean do_wait_position(int timeout,int x,int y)
   {
      boolean res=true;
      session.a192.a436=x;
      session.a192.a437=y;
      session.a192.a435=true;
      // Raises a435 with the target, then waits until a435 is cleared elsewhere. The timeout is
      // checked at the top of the next pass, and 0 or less waits without limit.
      do
      {
	 if (res==false) return false;
	 // means that there is no connect anymore
	 if (session.a185==false)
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
      } while (session.a192.a435);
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
      return session.a192.a539();
   }
}
