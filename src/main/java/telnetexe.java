/*
 * Starts the telnet emulator as a standalone window. main checks the arguments, and the
 * constructor builds a table of name and value parameters from the command line and a config file.
 * It then starts a telnet object with this frame as its applet stub, so that object's parameter
 * lookups are answered from the table. Most other applet-context methods return null or do
 * nothing.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * standalone launcher of the telnet emulator
 * usage : telnetexe <host_name> [<configuration_file>]
 * if the configuration file is not presented, then
 * telnet.cfg will be used
 */
public class telnetexe extends Frame implements AppletStub , AppletContext
{
   private final int max_params=40;
   private String[] param_names=new String[max_params+1];
   private String[] param_values=new String[max_params+1];
   private int param_count=0;
   public boolean isActive()
   {
     return true;
   }
   public void appletResize(int w,int h)
   {
   }
   public Applet getApplet(String name)
   {
      return null;
   }
   public void showDocument(java.net.URL url)
   {
   }
   public void showDocument(java.net.URL url,String target)
   {
   }
   /**
    * Host and type are added before the file is read, and getParameter returns the first match, so
    * a host from the command line wins over a host line in the file.
    */
   telnetexe(String[] args)
   {
      if (args.length>0)
      {
	 add_param("host",args[0]);
      }
      add_param("type","frame");
      String c_file;
      // Only with exactly two arguments is the second one used as the config file name.
      if (args.length==2)
      {
	c_file=args[1];
      } else
      {
        c_file="telnet.cfg";
      }
      load_config(c_file);
      telnet ltelnet=new telnet();
      ltelnet.setStub(this);
      ltelnet.framed=true;
      ltelnet.standalone=true;
      ltelnet.init();
      ltelnet.start();
   }
   public URL getCodeBase()
   {
      return null;
   }
   /**
    * Once 40 entries are stored, the count stops rising and each later call overwrites slot 40,
    * which getParameter never reaches because its search stops below param_count.
    */
   public void add_param(String pname,String pvalue)
   {
      param_names[param_count]=pname;
      param_values[param_count]=pvalue;
      if (param_count<max_params)
      {
	 param_count++;
      }
   }
   public URL getDocumentBase()
   {
      return null;
   }
   public static void main(String[] args)
   {
    // More than two arguments, or a lone argument starting with '?', prints the usage line and
    // exits.
    if (args.length>2 || (args.length==1 && args[0].charAt(0)=='?'))
    {
       System.out.println("Usage : telnetexe <host_name> [<configuration_file>]");
       System.exit(0);
    }
    new telnetexe(args);
   }
   public AudioClip getAudioClip(URL url)
   {
      return null;
   }
   public void load_config(String filename)
   {
      DataInputStream inld=null;
      String line;
      String p1,p2;
      FileInputStream fis;
      int ld;
      try
      {
	 fis=new FileInputStream(filename);
	 inld=new DataInputStream(fis);
	 while ((line=inld.readLine())!=null)
	 {
	    // A line without a name and an equals sign is skipped.
	    if (line.length()>0 && line.charAt(0)!='#' && line.indexOf('=')>0)
	    {
	       // Example: for "port=23  " p1 is "port", p2 starts as "23  " and trimming leaves "23".
	       // Spaces before '=' stay in the name, and leading spaces stay in the value.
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
      }
      // Read errors are ignored, and parameters stored before the error are kept.
      try
      {
	 if (inld==null)
	    return;
	 inld.close();
      } catch (Exception efin)
      {
      }
   }
   public Enumeration getApplets()
   {
      return null;
   }
   public void showStatus(String msg)
   {
   }
   public Image getImage(URL url)
   {
      return null;
   }
   public String getParameter(String pname)
   {
      int it=0;
      while (it<param_count && pname.equals(param_names[it])==false)
      {
	 it++;
      }
      if (it!=param_count)
      {
	 return param_values[it];
      } else return null;
   }
   public boolean handleEvent(Event ev)
   {
      // Closing the window ends the whole process.
      if (ev.id == Event.WINDOW_DESTROY)
      {
	 System.exit(0);
      }
      return super.handleEvent(ev);
   }
   public AppletContext getAppletContext()
   {
     return this;
   }
   public void setStream(String key,java.io.InputStream stream)
   {
   }
   public java.io.InputStream getStream(String key)
   {
      return null;
   }
   public java.util.Iterator getStreamKeys()
   {
      return null;
   }
}
