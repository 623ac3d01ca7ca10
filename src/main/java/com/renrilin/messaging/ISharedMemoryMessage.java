package com.renrilin.messaging;

import com.renrilin.nio.shared.SharedMemoryBuffer;

/**
 * A message whose body is sent straight from a buffer, without serialization or encryption.
 */
public interface ISharedMemoryMessage extends IMessage {

    SharedMemoryBuffer getSharedMemoryBuffer();
}
