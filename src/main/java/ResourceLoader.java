/*
 * Loads queued ChunkTasks from one pack resource in stages: open sets the path and batch size, add
 * queues tasks, and each loadStep call handles a slice of them. The first step sorts the tasks by
 * pack offset and opens a PackReader. Each task then skips ahead to its offset and receives its
 * length entries, while pos records the entry index the reader has reached. After the last task
 * the reader is closed, every task is reset, the queue is dropped and finished is set.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ResourceLoader {

  private String resourcePath;
  private int pageSize;
  private Vector tasks;
  private int taskIndex;
  private int batchSize;
  private int queued;
  boolean finished;
  private boolean failed;
  PackReader reader;

  int pos;

  DataInputStream stream;

  public ResourceLoader() {
    this.failed = false;
    this.pageSize = 0;
    this.tasks = null;
    this.taskIndex = 0;
    this.batchSize = 0;
    this.queued = 0;
    this.finished = false;
    this.pos = 0;
  }

  public void open(String resourcePath, int pageSize, int batchSize) {
    if (this.tasks == null) {
		this.tasks = new Vector(100);
		if (this.tasks == null) {
			this.markFailed();
			return;
		}
	}
    this.resourcePath = resourcePath;
    this.pageSize = pageSize;
    this.batchSize = batchSize;
    this.taskIndex = 0;
    this.finished = false;
    this.pos = 0;
    // Keeps batchSize at least 1 because loadStep divides by it.
    if (this.batchSize <= 0) {
		this.batchSize = 1;
	}
  }

  public void add(ChunkTask task) {
    if (this.finished) {
		return;
	}
    if (this.tasks == null) {
		this.markFailed();
		return;
    }
    if (task == null) {
		this.markFailed();
		return;
    }
    this.tasks.addElement(task);
    this.queued = this.tasks.size();
  }

  public boolean loadStep() {
    if (this.finished) {
		return true;
	}
    if (this.tasks == null) {
		return false;
	}
    if (this.taskIndex == 0) {
    	this.openReader();
    }
    try {
		// Tasks per step: 10 tasks with batchSize 3 give 3 per step, and a batchSize larger than
		// the task count still gives 1.
		int fragment = this.tasks.size() / this.batchSize;
		if (fragment < 1) {
			fragment = 1;
		}

		for (int i = 0; i < fragment; i++) {
			ChunkTask task = (ChunkTask) this.tasks.elementAt(this.taskIndex);

			// Skips the entries between the end of the previous task and this task's offset; the
			// sort puts the offsets in rising order.
			this.reader.skipEntries(task.offset - this.pos);

			for (int j = 0; j < task.length; j++) {
				PackEntry entry = this.reader.readEntry();

				// Every entry is read so the reader advances, even when its size is 0
				if (entry.size > 0) {
					task.writeChunk(entry.data, 0, entry.size);
				}

				entry = null;
			}

			this.taskIndex++;

			// pos becomes the entry index just after this task, which is where the next skip is
			// counted from.
			this.pos = task.offset + task.length;

			if (this.tasks.size() <= this.taskIndex) {
				this.finish();
				// On completion this returns true only when batchSize is 1; with other sizes, the
				// next call sees finished and returns true.
				return this.batchSize == 1;
			}
		}
	} catch (Exception e) {
		// An exception here ends the step with false but does not set failed.
		return false;
	}
    return false;
  }

  private void openReader() {
	this.sortTasks();
	try {
		this.stream = this.openDataStream();
		this.reader = new PackReader(this.stream);
	} catch (Exception e) {
		this.markFailed();
	}
  }

  public DataInputStream openDataStream() throws IOException {
    return new DataInputStream(this.openResource());
  }

  public InputStream openResource() throws IOException {
    InputStream retval = this.getClass().getResourceAsStream(this.resourcePath);
    if (retval == null) {
		throw new IOException();
	}
    return retval;
  }

  private void finish() {
    try {
		this.reader.close();
		this.reader = null;
		this.stream = null;
    } catch (Exception e) {
    	// Do nothing
    }
    this.finished = true;
    for (int i = this.tasks.size() - 1; i >= 0; i--) {
		ChunkTask task = (ChunkTask) this.tasks.elementAt(i);
		task.reset(null, 0, 0, 0);
	}
    this.tasks.removeAllElements();
    this.tasks = null;
    System.gc();
  }

  private void sortTasks() {
	for (int i = 0; i < this.tasks.size() - 1; i++) {
		// Bubble sort that moves lower offsets toward the front; tasks with equal offsets keep the
		// order they were added in.
		for (int j = this.tasks.size() - 1; j > i; j--) {
			ChunkTask current = (ChunkTask) this.tasks.elementAt(j);
			ChunkTask previous = (ChunkTask) this.tasks.elementAt(j - 1);
			if (current.offset < previous.offset) {
				this.tasks.setElementAt(previous, j);
				this.tasks.setElementAt(current, j - 1);
			}
		}
	}
  }

  public int loadedCount() {
    if (this.finished) {
		// queued survives the clearing of tasks, so after completion the count of all queued tasks
		// is still reported.
		return this.queued;
	}
    if (this.tasks == null) {
		return 0;
	}
    return this.taskIndex;
  }

  public void markFailed() {
    this.failed = true;
  }

  public boolean hasError() {
    return this.failed;
  }

}
