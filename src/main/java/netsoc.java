import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
  * Netsoc is java class that communicates directly to
  * telnet host.
  */
public class netsoc
{
   /**
    * telnet option codes
    */
   static private final byte OPT_TRANSBIT_BINARY=0;
   static private final byte OPT_ECHO=1;
   static private final byte OPT_SUPPRESS_GA=3;

   static private final byte OPT_STATUS=5;
   static private final byte OPT_TIMING_MARK=6;

   /**
    * number of telnet options whose state is tracked
    */
   static private final int MAX_OPTIONS=250;

   /**
    * telnet terminal type option
    */
   static private final byte OPT_TERMTYPE=24;

   /**
    * follow commands are most often in telnet protocol exchange,
    * used to renegotiate features
    */
   static private final byte DONT=-2; // "don't"
   /**
    * Command bytes are signed forms of unsigned codes: -1 is 255, -3 is 253, -16 is 240. The range
    * SB..DONT (-6..-2) in filter_input covers exactly SB, WILL, WONT, DO and DONT.
    */
   static private final byte DO=-3; // "do"
   static private final byte WONT=-4; // "won't"
   static private final byte WILL=-5; // "will"
   static private final byte SB=-6; // telnet option sub-negotiation
   static private final byte SE=-16; // Sub negotiation END
   static private final byte IAC=-1; // escape character for all codes
   static private final byte IAC_DM=-14; // Data mark

   /**
    * Socket is where we talk to the server
    */
   private Socket socket=null;
   private BufferedInputStream input;
   private PrintStream output;

   private byte last_command=0;
   private boolean iac_pending=false;
   /**
    * Indexed by the unsigned option code. Codes 250 and above have no state, and handlers check
    * option_index against MAX_OPTIONS.
    */
   private boolean[] remote_enabled=new boolean[MAX_OPTIONS];
   private boolean[] local_enabled=new boolean[MAX_OPTIONS];
   // debug mode - send all traffuc to vt emulation area
   private boolean debug=false;
   // sub-negotiation variables
   private boolean in_subnegotiation=false;
   /**
    * Holds 80 bytes. Any further subnegotiation bytes are dropped.
    */
   private byte[] sub_buffer=new byte[80+1];
   private int sub_length=0;

   // telnet parent class we need
   private vt log;
   private telnet term;
   /**
    * request for connection to telnet host
    * @argument host - ip or URL address of telnet host
    * @argument port - port number of telnet host to connect
    */
   public void connect(String host,int port) throws IOException,UnknownHostException
   {
      int i=0;
      do
      {
	 remote_enabled[i]=false;
	 local_enabled[i]=false;
	 // Runs on every pass, so after the loop only ECHO starts locally enabled. State is reset
	 // on each connect.
	 local_enabled[OPT_ECHO]=true;
      } while (++i<MAX_OPTIONS);
      // opens the socket to the telnet host
      try
      {
	 socket=new Socket(host,port);
	 input=new BufferedInputStream(socket.getInputStream());
	 output=new PrintStream(socket.getOutputStream());
      } catch (IOException e)
      {
	 throw new IOException("Cannot open socket");
      }
   }
   private void handle_dont(byte data,int option_index)
   {
      byte command;
      if (debug)
      {
	 log.write("HOST: IAC DONT "+option_name(data)+"\n\r");
      }
      switch (data)
      {
	 case OPT_ECHO:
	    term.setLocalEcho(false);
	    // setLocalEcho is always called, but a reply goes out only when the state changes. Answering
	    // unchanged requests could loop the negotiation forever.
	    if (local_enabled[data]==false) return;
	    local_enabled[data]=false;
	    command=WONT;
	    break;
	 default:
	    // Untracked codes are always answered WONT, with no state kept.
	    if (option_index>=MAX_OPTIONS) command=WONT;
	    else
	    {
	       if (local_enabled[option_index]==false) return;
	       local_enabled[option_index]=false;
	       command=WONT;
	    }
      }
      send_reply(command,data);
   }
   private void handle_will(byte data,int option_index)
   {
      byte command;
      if (debug)
      {
	 log.write("HOST: IAC WILL "+option_name(data)+"\n\r");
      }
      switch (data)
      {
	 case OPT_TRANSBIT_BINARY:
	 case OPT_SUPPRESS_GA:
	 case OPT_TERMTYPE:
	   // Binary, suppress-GA and terminal type are accepted once with DO. Any other WILL is
	   // refused with DONT every time.
	   if (remote_enabled[data]) return;
	   remote_enabled[data]=true;
	   command=DO;
	   break;
	 case OPT_ECHO:
	    term.setLocalEcho(false);
	    // Remote echo replaces local echo, so only one side echoes.
	    local_enabled[data]=false;
	    if (remote_enabled[data]) return;
	    remote_enabled[data]=true;
	    command=DO;
	    break;
	 default:
	   command=DONT;
      }
      send_reply(command,data);
   }
   /**
    * Process a subnegotiation string. Are we handling the terminal type
    * subnegotiation sequence?
    */
   private void process_subnegotiation()
   {
      if (debug)
      {
	 int t;
	 log.write("HOST: IAC SB "+option_name(sub_buffer[0]));
	 for (t=1;t<sub_length-1;t++)
	 {
	    log.write(" "+sub_buffer[t]);
	 }
	 log.write(" SE\n\r");
      }
      // Answers only when byte 1 is 1, i.e. a request for the value. The reply is IAC SB 24 0
      // <name> IAC SE, so a 5-character name gives 4+5+2 = 11 bytes.
      if (sub_buffer[1] == 1)
      {
	 switch (sub_buffer[0])
	 {
	    case OPT_TERMTYPE: {
				// send TERM_TYPE response
				 byte[] next={
					    IAC,SB,/* subnegotiation begin */
					    OPT_TERMTYPE,0 /* option */
					    /* here terminal name will go */
					    /* and terminate sequence */
					  };
				 byte[] term_name=new byte[term.termType.length()];
				 int t,xx;
				 for (t=0;t<term_name.length;t++)
				 {
				    // The cast keeps only the low 8 bits of each char of the name.
				    term_name[t]=((byte)term.termType.charAt(t));
				 }
				 byte[] end={
					       IAC,SE   /* sub negotiation end */
					    };
				 byte[] send_packet=new byte[next.length+
							     term_name.length+
							     end.length];
				 xx=0;
				 // makes next message response
				 for (t=0;t<next.length;t++)
				 {
				    send_packet[xx++]=next[t];
				 }
				 for (t=0;t<term_name.length;t++)
				 {
				    send_packet[xx++]=term_name[t];
				 }
				 for (t=0;t<end.length;t++)
				 {
				    send_packet[xx++]=end[t];
				 }
				 try
				 {
				    telnet_send(send_packet,send_packet.length);
				 } catch (IOException e) {}
				 if (debug)
				 {
				    log.write("CLIENT: IAC SB TERMTYPE IS "+term.termType+" IAC SE\n\r");
				 }
			        }
				break;
	 }
      }
   }
   public void disconnect() throws IOException
   {
      if (socket!=null) socket.close();
   }
  private String command_name(byte command)
  {
    if (command==WILL)
    {
      return " WILL";
    } else
    if (command==WONT)
    {
      return " WONT";
    } else
    if (command==DO)
    {
      return " DO";
    } else
    if (command==DONT)
    {
      return " DONT";
    } else
    {
      return " BUG";
    }
  }
  public void telnet_send(byte[] message,int length) throws IOException
  {
    if (output!=null && socket !=null)
    {
      output.write(message,0,length);
      output.flush();
      // PrintStream keeps its write errors to itself until checkError is asked.
      if (output.checkError()) throw new IOException("Failed to send data to host.");
    }
  }
  /**
    * read data collection from remote server
    */
   public byte[] ingoing() throws IOException
   {
      int ld=input.available();
      // With nothing available the read waits for data, so a host that closes is seen as -1.
      if (ld<1) ld=200;
      if (ld>200) ld=200; // read at most 200 bytes at once
      byte buf[]=new byte[ld];
      byte buffer_for_telnet[]=buf;
      if (input!=null && socket!=null)
      {
	 int bytes=0;
	 if ((bytes=input.read(buf,0,ld))<0)
         {
	   throw new IOException("Connection closed from host side.");
         } else
         {
	    // Trims to the count actually read, so no zero padding reaches the terminal or the filter.
	    if (ld!=bytes)
	    {
	       buffer_for_telnet=new byte[bytes];
	       System.arraycopy(buf,0,buffer_for_telnet,0,bytes);
	    }
	    // pass the raw data, including telnet protocol
	    // exchange commands, on to the terminal when requested
	    if (term.debugTrace)
	    {
	       term.traceData(buffer_for_telnet);
	    }
            // When socksProxy and socksSent are set and the chunk starts with 0, it is taken as a SOCKS reply.
            // 0x5a means the request was granted. Clearing socksSent means only one reply is consumed,
            // and only its 8 bytes are dropped.
            if (bytes>1 && term.socksProxy && term.socksSent && buffer_for_telnet[0]==0)
	    {
		term.socksSent=false;
		if (buffer_for_telnet[1]!=0x5a)
		{
		    throw new IOException("Connection closed from SOCKS host");
		}
		byte[] rest=new byte[Math.max(bytes-8,0)]; // SOCKS reply consumed
		System.arraycopy(buffer_for_telnet,bytes-rest.length,rest,0,rest.length);
		buffer_for_telnet=rest;
		bytes=rest.length;
	    }
	    // just filter out commands and data here,
	    // buffer_for_telnet is byte buffer
	    ld=0;
	    while (ld<bytes && buffer_for_telnet[ld]!=IAC) ld++;
	    // no IAC found in data stream and no sequence left open by the last read,
	    // return whole buffer without any change
	    if (ld==bytes && !iac_pending && !in_subnegotiation) return buffer_for_telnet;
	    return filter_input(buffer_for_telnet,bytes);
	 }
      } else throw new IOException("Connection closed from host side.");
   }
   private void handle_wont(byte data,int option_index)
   {
      byte command;
      if (debug)
      {
	 log.write("HOST: IAC WONT "+option_name(data)+"\n\r");
      }
      switch (data)
      {
	 case OPT_ECHO:
	    term.setLocalEcho(true);
	    if (remote_enabled[data]==false) return;
	    remote_enabled[data]=false;
	    command=DONT;
	    break;
	 default:
	    if (option_index>=MAX_OPTIONS) command=DONT;
	    else
	    {
	       if (remote_enabled[option_index]==false) return;
	       remote_enabled[option_index]=false;
	       command=DONT;
	    }
      }
      send_reply(command,data);
   }
   /**
    * filter telnet protocol negotiations
    */
   private byte[] filter_input(byte[] buffer,int bytes)
   {
      // Filtered output is never longer than its input.
      byte[] clean_buffer = new byte[bytes+200];
      int idx=0;
      int ld=0;
      int c=0;
      while (ld<bytes)
      {
	 c=0;
	 if (buffer[ld]<0)
	 {
	    // Unsigned value 0..255, e.g. -5 becomes 251. Handlers use it to index the state arrays.
	    c=256+buffer[ld];
	 } else
	 {
	    c=buffer[ld];
	 }
	 // Parsing state lives in fields, so a sequence split across two reads resumes on the next
	 // call.
	 if (in_subnegotiation)
	 {
	    // shall we end current sequence
	    if (buffer[ld]==SE)
	    {
	       in_subnegotiation=false;
	       process_subnegotiation();
	    } else
	    // just store as much data as posible
	    {
	       if (sub_length<80)
	       {
		  sub_buffer[sub_length++]=buffer[ld];
	       }
	    }
	 } else // in_subnegotiation
	 {
	    // just ordinary data,
	    // write to local array
	    if (buffer[ld]!=IAC && iac_pending==false)
	    {
	       clean_buffer[idx++]=buffer[ld];
	    } else
	    {
	       // find out what was the last command and write
	       // only if it is used
	       if (buffer[ld]>=SB && buffer[ld]<IAC)
	       {
		  // iac_pending stays set, so the next byte is handled as this command's option.
		  last_command=buffer[ld];
	       }else
	       // the escape code has been just typed-in, and a second one is the data byte 255
	       if (buffer[ld]==IAC)
	       {
		  if (iac_pending) clean_buffer[idx++]=IAC;
		  iac_pending=!iac_pending;
	       } else
	       {
		  // now IAC data mark can be only if iac was set from
		  // last character
		  if (buffer[ld]==IAC_DM)
		  {
		     if (debug)
		     {
			log.write("HOST: IAC DM\n\r");
		     }
		     idx=0; // discards the data received so far
		     iac_pending=false;
		  } else
		  {
		     // this is not data mark, so make a flag
		     // down
		     iac_pending=false;
		     // and decide according to command
		     if (last_command==WILL)
			handle_will(buffer[ld],c);
		     else
		     if (last_command==WONT)
			handle_wont(buffer[ld],c);
		     else
		     if (last_command==DO)
			handle_do(buffer[ld],c);
		     else
		     if (last_command==DONT)
			handle_dont(buffer[ld],c);
		     else
		     if (last_command==SB)
		     {
			// start listening for
			// telnet subnegotiation strings
			sub_length=0;
			// Byte 0 is the option code, which process_subnegotiation switches on.
			sub_buffer[sub_length++]=buffer[ld];
			in_subnegotiation=true;
		     }
		     // the option byte ends the command
		     last_command=0;
		  }
	       }
	    }
	 }
	 ld++;
      }
      if (idx>0)
      {
	 byte[] res=new byte[idx];
	 System.arraycopy(clean_buffer,0,res,0,idx);
	 return res;
      } else
      {
	 return new byte[0];
      }
   }
  /**
    * initialize general object to go storage area for telnet escape code
    * parsing
    */
   public void init(vt pass_terminal,telnet pass_telnet,boolean pass_debug)
   {
     // reference to terminal object , where the output is displayed
     log=pass_terminal;
     term=pass_telnet;
     debug=pass_debug;
   }
  /**
    * sends consequent reply to the telnet host
    * @argument command - WONT, DONT, WILL and DO are used here
    * @argument data - the second part of telnet command code of DONT,DO,WONT..
    */
   private void send_reply(byte command,byte suboption)
   {
      byte[] reply={
		     IAC,
		     0, // command code
		     0, // command parameter
		     ' ',' ',
		     0	// terminating char just in opt
		   };
      reply[1]=command;
      reply[2]=suboption;
      try
      {
	  if (command!=OPT_TERMTYPE)
	  {
	      telnet_send(reply,3);
	  } else
	  {
	      telnet_send(reply,6);
	  }
      } catch (IOException e){}
      if (debug)
	 log.write("CLIENT: IAC "+command_name(command)+" "+option_name(suboption)+"\n\r");
   }

  /**
    * returns telnet code option name
    */
  private String option_name(byte code)
  {
     switch (code)
     {
       case OPT_ECHO: return "TN_ECHO";
       case OPT_STATUS: return "TN_STATUS";
       case OPT_TRANSBIT_BINARY: return "TN_TRANSBIT_BINARY";
       case SB: return "TELNET_NOPTIONS";
       case OPT_TIMING_MARK: return "TN_TIMING_MARK";
       case OPT_TERMTYPE: return "TN_TERMTYPE";
       case OPT_SUPPRESS_GA: return "TN_SUPPRESS_GA";
       default: return " "+code;
     }
  }
  /**
    * handle telnet DO request
    */
  private void handle_do(byte data,int option_index)
  {
    byte command;
    if (debug)
    {
      log.write("HOST: IAC DO "+option_name(data)+"\n\r");
    }
    switch (data)
    {
      case OPT_ECHO:
	term.setLocalEcho(true);
	if (local_enabled[data]) return;
	local_enabled[data]=true;
	command=WILL;
	break;
    case OPT_TERMTYPE:
    case OPT_SUPPRESS_GA: if (local_enabled[data]) return;
				local_enabled[data]=true;
				command=WILL;break;
    // Any other DO is refused with WONT every time, with no state kept.
    default: command=WONT;
    }
    send_reply(command,data);
  }
}
