package mpi;

/**
 * This is the implementation of the MPI primitives.
 */
public class MPIImplementation
  implements MPI
{
  /**
   * This is the method which the developper can use to create new
   * processus. For each processus that you want to start, you have to
   * provide the class of this processus to this method.
   * @param processorClass the class of processus
   * @param processesCount the number of processus to start.
   */
  public static void createProcessors(java.lang.Class processorClass, int processesCount){
		 System.out.println("Creating "+ processesCount + " processus of type "+processorClass.getName());
		 for(int i=0;i<processesCount;i++){
			 try{
				 // newInstance needs a public no-argument constructor; a failure aborts the loop,
				 // leaving already started threads running.
				 Processor p =  (Processor)processorClass.newInstance();
				 p.start();
			 }catch(java.lang.InstantiationException ie){
				 throw new java.lang.IllegalArgumentException("cannot instantiate processus");
			 }catch(java.lang.IllegalAccessException iae){
				 throw new java.lang.IllegalArgumentException("instantiating processus is not allowed");
			 }
		 }
   }

  //contains all processus in this JVM
  public static java.util.Map map = java.util.Collections.synchronizedMap(new java.util.HashMap());
 
  /**
   * -1 means init has not run; ensureInitialized rejects calls until then.
   */
  private int rank = -1;

  //contains messages for that object
  private java.util.List msgList = java.util.Collections.synchronizedList(new java.util.LinkedList());

  public MPIImplementation(){
  }

  /**
   * @shared
   */
  public void init(java.lang.String[] args)
    throws MPIException
  {
       // Ranks follow init order (first caller 0, next 1), not creation order. The rank is set
       // before Rank(), which throws while rank is -1.
       synchronized(map){
       rank = Size();
       map.put(new java.lang.Integer(Rank()),this);
       }
	}

  /**
   * @local
   */
  public int Rank()
    throws MPIException
  {
    ensureInitialized();
    return this.rank;
  }

  /**
   * @shared
   */
  public int Size()
    throws MPIException
  {
	  // Counts only the processes that have called init so far.
	  return map.size();
  }

  /**
   * @local
   */
  public boolean Test()
    throws MPIException
  {
  	return true;
  }

  /**
   * @local
   */
  public void Recv(byte[] bytes, int len, int type, int fromWho, int msgId)
    throws MPIException
    {
    ensureInitialized();
    //loop until something arrived
    while(!messageArrived(fromWho,msgId)) {
       try{
         // Polls every 100 ms with no timeout; interrupts are ignored.
         java.lang.Thread.sleep(100);
       }catch(java.lang.InterruptedException ie){}
    }
    //message has come
    Irecv(bytes,len,type,fromWho,msgId);
  }

  private boolean messageArrived(int fromWho,int msgId)
    throws MPIException
    {
    ensureInitialized();
      for(int i =0; i<msgList.size();i++){
        Msg msg = (Msg)msgList.get(i);
        if((msg.who == fromWho) && (msg.tag == msgId)){
            return true;
        }
      }
      return false;
    }
    
  /**
   * @local
   */
  public void Irecv(byte[] bytes, int len, int type, int who, int id)
    throws MPIException
  {
    ensureInitialized();
    for(int i =0; i<msgList.size();i++){
      Msg msg = (Msg)msgList.get(i);
      if((msg.who == who) && (msg.tag == id)){
          // Takes the oldest matching message and throws if either array is shorter than len. With
          // no match, bytes is left unchanged.
          System.arraycopy(msg.data,0,bytes,0,len);
          msgList.remove(i);
          break;
      }
    }

  }

  /**
   * @local
   */
  public void Isend(byte[] bytes, int len, int type, int toWho, int id)
    throws MPIException
  {
    ensureInitialized();
    // Delivery is immediate, so this behaves exactly like Send.
    Send(bytes,len,type,toWho,id);
  }

  private class Msg{
    public int who;
    public byte[] data;
    public int tag;
  }

  /**
   * @shared
   */
  public void Send(byte[] bytes, int len, int type, int toWho, int id)
    throws MPIException
  {
    ensureInitialized();
    MPIImplementation p = (MPIImplementation)map.get(new java.lang.Integer(toWho));
    if(p == null){
      throw new MPIException("process with rank "+toWho+" does not exist");
    }
    // The sender's array is queued without copying, so the receiver sees the sender's later
    // writes.
    p.addMsg(Rank(),bytes,id);
  }

  static java.util.Collection processusToWait = new java.util.HashSet();
  //counts the barriers ended so far; a caller waits until its own one is ended
  static volatile int barrierRound = 0;

   /**
    * @local
    */
   public void Barrier(int [] whoToWaitFor)
    throws MPIException
    {
      ensureInitialized();
      //when a Barrier is called
      //we wait for all processus to be here
      int round;
      synchronized(processusToWait){
        round = barrierRound;
        //is it the first processus in ?
        if(processusToWait.isEmpty()){
          //then the processusToWait is initialized
          //with the processus ids
          for(int i =0;i<whoToWaitFor.length;i++){
            // Only the first arrival's list fills the shared set, so all callers must pass the
            // same ranks.
            processusToWait.add(new java.lang.Integer(whoToWaitFor[i]));
          }
        }
        //remove our id
        //as we have reached the Barier
        processusToWait.remove(new java.lang.Integer(Rank()));
        if(processusToWait.isEmpty()) barrierRound++;
      }
      //while not all processus have invoked the Barrier method
      while(barrierRound == round){
        try{
          // A listed rank that never calls Barrier blocks every caller here.
          java.lang.Thread.sleep(100);
        }catch(java.lang.InterruptedException ie){}
      }
    }

  public void Finalize()
    throws MPIException
    {
    }
    
  public void Wait()
    throws MPIException
    {
    }

  private void addMsg(int who, byte[] data, int tag){
     Msg msg = new Msg();
     msg.who = who;
     msg.data = data;
     msg.tag = tag;
     msgList.add(msg);
  }

private void ensureInitialized()
  throws MPIException
{
  if(rank == -1) throw new MPIException("MPI has not been initialized for this processus. This is done by the invocation of the MPI.init() primitive.");
}

}
