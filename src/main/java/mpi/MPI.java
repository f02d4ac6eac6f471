package mpi;

public interface MPI {
	/**
	 * Type code for the send and receive calls; MPIImplementation ignores the type argument.
	 */
	int CHAR=0;
/**
 * Initialize the MPI environment.
 * @param args the command line arguments
 * @exception MPIException
 */
	void init(java.lang.String[] args) throws MPIException;

/**
 * Return the rank of the processus in the group.
 * @return the rank of the processus in the group.
 * @exception MPIException
 */
	int Rank() throws MPIException;

/**
 * Return the number of processes for this group
 * @return the number of processes for this group
 * @exception MPIException
 */
	int Size() throws MPIException;

	/**
	 * Blocks until a message from fromWho with tag id arrives.
	 */
	void Recv(byte[] bytes,
			  int length,
			  int type,
			  int fromWho,
			  int id)
		throws MPIException;

	void Irecv(byte[] bytes,
			   int length,
			   int type,
			   int who,
			   int id)
		throws MPIException;

	void Send(byte[] bytes,
			  int length,
			  int type,
			  int toWho,
			  int id)
		throws MPIException;

	void Isend(byte[] bytes,
			   int length,
			   int type,
			   int toWho,
			   int id)
		throws MPIException;

	/**
	 * Returns only after every listed rank has called Barrier.
	 */
	void Barrier(int [] whoToWaitFor)
		throws MPIException;


	boolean Test()
    throws MPIException;
	
	void Finalize()
    throws MPIException;
	
	void Wait()
     throws MPIException;
}
