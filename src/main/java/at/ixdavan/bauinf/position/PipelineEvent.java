/*
 * Describes one transformation change, either a translation or a heading, together with the
 * TransformationChanger that caused it and the change cause. informProducer replays the event onto
 * a TransformationChangeListener by calling the callback that matches its kind. Each subclass
 * stores the old and new value, so an event can be built now and delivered later without the
 * receiver knowing its concrete type.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.utils.Vector3D;

abstract class PipelineEvent {

        private final TransformationChanger src;
        private final TransformationChangeListener.ChangeCause cause;

        protected PipelineEvent(TransformationChanger src, TransformationChangeListener.ChangeCause cause) {
            this.src = src;
            this.cause = cause;
        }

        public TransformationChanger getSource() {
            return src;
        }

        public TransformationChangeListener.ChangeCause getCause() {
            return cause;
        }

        /**
         * Each subclass picks the matching listener method and passes the stored source and cause
         * along with its old and new values.
         */
        public abstract void informProducer(TransformationChangeListener producer);

        public static class TranslationChangedEvent extends PipelineEvent {

            /**
             * The vectors are stored as given and not copied here, so later changes to the passed
             * Vector3D objects show through when the event is delivered.
             */
            private final Vector3D oldTranslation;
            private final Vector3D newTranslation;

            public TranslationChangedEvent(TransformationChanger src, TransformationChangeListener.ChangeCause cause,
                    Vector3D oldTranslation, Vector3D newTranslation) {
                super(src, cause);
                this.oldTranslation = oldTranslation;
                this.newTranslation = newTranslation;
            }

            @Override
            public void informProducer(TransformationChangeListener producer) {
                producer.translationChanged(getSource(), getCause(), oldTranslation, newTranslation);
            }
        }

        public static class HeadingChangedEvent extends PipelineEvent {

            private final double oldAngle;
            private final double newAngle;

            public HeadingChangedEvent(TransformationChanger src, TransformationChangeListener.ChangeCause cause,
                    double oldAngle, double newAngle) {
                super(src, cause);
                this.oldAngle = oldAngle;
                this.newAngle = newAngle;
            }

            @Override
            public void informProducer(TransformationChangeListener producer) {
                producer.headingChanged(getSource(), getCause(), oldAngle, newAngle);
            }
        }
    }
