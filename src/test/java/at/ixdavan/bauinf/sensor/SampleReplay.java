/*
 * Joins a SensorManager and a fresh PositionProducerManager through CompCtrl, starts
 * transformations on the providers of a sample file and registers itself as the consumer of every
 * resulting producer. play then runs the file at a speed-up of 1000 and blocks on the replay's
 * monitor until enough positions have arrived or 30 s have passed. The sensors are stopped before
 * it returns.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionProducer;
import at.ixdavan.bauinf.position.PositionProducerManager;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: replays a sample file through the sensor manager into the position producer
 * manager, as the program joins them, and collects the positions the producers hand on.
 */
public class SampleReplay implements PositionConsumer {

	public final List<TimestampedPosition> positions = new ArrayList<TimestampedPosition>();
	public final PositionProducerManager producerManager = new PositionProducerManager();
	public List<PositionProducer> producers;

	@Override
	public synchronized void update(PositionProvider src, TimestampedPosition position) {
		positions.add(position);
		notifyAll();
	}

	/**
	 * Plays the file at high speed and waits until the producers handed on the given number of
	 * positions, at most 30 s.
	 */
	public static SampleReplay play(File samples, SensorType type, int positions) throws InterruptedException {
		SampleReplay replay = new SampleReplay();
		SensorManager sensorManager = new SensorManager();
		// as model.Backend registers them
		CompCtrl.setSensorManager(sensorManager);
		CompCtrl.setPosProducerManager(replay.producerManager);
		SamplePlayerInitializer player = sensorManager.initDataSamplesFile(samples, type);
		replay.producers = replay.producerManager
				.startTransformation(player.getProviders().toArray(new SensorDataProvider[0]));
		for (PositionProducer producer : replay.producers) {
			producer.addPositionConsumer(replay);
		}
		// Data use is switched on before playback, so the first samples are not missed.
		sensorManager.startUsingData();
		player.getPlayer().setSpeedUpFactor(1000);
		player.getPlayer().play();
		long end = System.currentTimeMillis() + 30000;
		// wait(100) rechecks the deadline even without a notify; on timeout play returns with
		// fewer positions, so callers check the count themselves.
		synchronized (replay) {
			while (replay.positions.size() < positions && System.currentTimeMillis() < end) {
				replay.wait(100);
			}
		}
		sensorManager.stopAll();
		return replay;
	}
}
