// Placeholder: no ad measurement script is bundled.
