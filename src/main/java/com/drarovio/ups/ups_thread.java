/*
 * Runs a linker object on its own worker thread and connects it to the Android main thread through
 * two queues guarded by this object's monitor. Callers add connect, disconnect and request
 * commands to the command queue, which wakes the worker through post_sigio; the worker drains that
 * queue whenever check_notify reports a sigio notification. Connect, disconnect and data
 * notifications become ups_message objects on the message queue, and a main-looper Handler passes
 * them to the owner. create must run before any command method, since it builds the queues and
 * blocks until the worker has made the linker; destroy asks the worker to stop and joins it.
 */
package com.drarovio.ups;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drarovio.linker;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class ups_thread implements Runnable {
   private linker api;
   /**
    * Stop flag: 0 while running, 1 once destroy has asked to stop, 2 after the worker has called
    * api.stop, so stop is issued only once.
    */
   private int api_stop;
   private Timer java_timer;
   private MessageHandler mHandler;
   private Thread mThread;
   /**
    * Filled from any thread by the public command methods and drained only on the worker thread.
    */
   private LinkedList<ups_message> command_queue;
   /**
    * Filled on the worker thread and drained only on the main thread by MessageHandler.
    */
   private LinkedList<ups_message> message_queue;
   private ups_owner owner;

   /**
    * Command ids stored in ups_message.command_id and matched in process_command.
    */
   private final static int command_connect = 0x101;
   private final static int command_disconn = 0x102;
   private final static int command_request = 0x103;

   public interface ups_owner {
      void get_ups_message(ups_message message);
   }

   /**
    * One class carries both directions: commands use command_id, upsID, pass, tag and data, while
    * notifications use message_id, stop_reason, tag and data.
    */
   class ups_message {
      public int message_id;
      public int command_id;
      public int stop_reason;
      public String upsID;
      public String pass;
      public int tag;
      public String data;
      public byte[] pack;
      public int psize;
   }

   private final class MessageHandler extends Handler {
       public MessageHandler() {
           super(Looper.getMainLooper());
       }

       public void handleMessage(Message msg) {
           while (true) {
               // Drains every queued message on each call, so one Handler message can deliver
               // several ups_messages, and later Handler messages may find the queue empty and
               // return at once.
               ups_message message = queue_out(message_queue);
               if (message == null) {
                   return;
               }
               owner.get_ups_message(message);
           }
       }
   }

   public void create(Context context, ups_owner owner) {
      this.owner = owner;
      this.mHandler = new MessageHandler();
      this.command_queue = new LinkedList<>();
      this.message_queue = new LinkedList<>();
      this.api_stop = 0;
      this.api = null;
      Thread thread = new Thread(this);
      this.mThread = thread;
      thread.start();
      // Blocks the caller until run has built the linker; the worker's notify ends the wait early,
      // and the 500 ms timeout rechecks api in case that notify came before wait was reached.
      while (this.api == null) {
         synchronized(this) {
            try {
               this.wait(500);
            } catch (InterruptedException e) {
            }
         }
      }
   }
  
   public void destroy() {
      // The flag is set first and the worker is then woken, so check_notify returns and the loop
      // sees the request; join returns only after run has cleared api.
      this.api_stop = 1;
      this.api.post_sigio();
      try {
         this.mThread.join();
      } catch (Exception e){
      }
      this.mThread = null;
   }

   public void run() {
      synchronized(this) {
         this.api = new linker();
         notify();
      }
      this.api.start("");

      // Wakes check_notify once a second, after a 1 s delay, so the stop flag is seen even when no
      // commands arrive.
      TimerTask task = new TimerTask() {
         public void run() {
            ups_thread.this.api.post_sigio();
         }
      };
      this.java_timer = new Timer();
      this.java_timer.schedule(task, 1000, 1000);

      while (true) {
         // A zero result means the linker has finished, ending the loop; any other value is a
         // packed notification.
         int number = this.api.check_notify();
         if (number == 0) {
            this.java_timer.cancel();
            this.java_timer = null;
            break;
         }
         this.process_notify(number);
         // Stop is requested only after the current notification is handled, and the loop keeps
         // running until check_notify returns 0.
         if (this.api_stop != 1) {
            continue;
         }
         this.api_stop = 2;
         this.api.stop();
      }
      synchronized(this) {
         this.api = null;
         notify();
      }
   }

   private void process_notify(int number) {
      // The value packs the slot in bits 16-31, an argument in bits 8-15 and the notification type
      // in bits 0-7; for example 0x00030205 gives slot 3, argument 2 and type 5.
      int slot = (number>>16)&0xffff;
      int arg = (number>>8)&0xff;

      switch (number&0xff) {
      case linker.notify_disconn: // connection stopped
         ups_message stopped = new ups_message();
         stopped.message_id = linker.notify_disconn;
         stopped.stop_reason = arg;
         this.queue_in(this.message_queue, stopped);
         break;
      case linker.notify_connect: // connection started
         ups_message started = new ups_message();
         started.message_id = linker.notify_connect;
         this.queue_in(this.message_queue, started);
         break;
      case linker.notify_data: // data received
         // Reads every pending item for the slot until get_data_tag returns 0, queuing each with
         // its tag.
         while (true) {
            int tag = this.api.get_data_tag(slot);
            if (tag == 0) {
               break;
            }
            String msg = this.api.get_data(slot);
            ups_message received = new ups_message();
            received.message_id = linker.notify_data;
            received.tag = tag;
            received.data = msg;
            this.queue_in(this.message_queue, received);
         }
         break;
      // Commands are drained here, so linker calls happen only on the worker thread.
      case linker.notify_sigio: // queued commands pending
         while (true) {
            ups_message command = this.queue_out(this.command_queue);
            if (command == null) {
               break;
            }
            this.process_command(command);
         }
         break;
      }
   }

   public void connect(String id, String pass) {
      ups_message command = new ups_message();
      command.command_id = command_connect;
      command.upsID = id;
      command.pass = pass;
      this.queue_in(this.command_queue, command);
   }

   public void disconn() {
      ups_message command = new ups_message();
      command.command_id = command_disconn;
      this.queue_in(this.command_queue, command);
   }

   public void request(int tag, String msg) {
      ups_message command = new ups_message();
      command.command_id = command_request;
      command.tag = tag;
      command.data = msg;
      this.queue_in(this.command_queue, command);
   }

   private void process_command(ups_message message) {
      switch (message.command_id) {
      case command_connect:
         this.api.connect(100, message.upsID, message.pass);
         break;
      case command_disconn:
         this.api.disconn(100);
         break;
      case command_request:
         this.api.request(100, message.tag, message.data);
         break;
      }
   }

   /**
    * Adds under the monitor, then signals the consumer: post_sigio for the worker, or a what=1
    * Handler message for the main thread. Any exception is caught and ignored.
    */
   private void queue_in(LinkedList<ups_message> queue, ups_message message) {
      synchronized(this) {
         try {
            queue.offer(message);
            if (queue == this.command_queue) {
               this.api.post_sigio();
            }
            if (queue == message_queue) {
               this.mHandler.sendMessage(this.mHandler.obtainMessage(1));
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * poll returns null on an empty queue, which both draining loops take as the end.
    */
   private ups_message queue_out(LinkedList<ups_message> queue) {
      synchronized(this) {
         try{
            return queue.poll();
         } catch (Exception e){
         }
      }
      return null;
   }
}
