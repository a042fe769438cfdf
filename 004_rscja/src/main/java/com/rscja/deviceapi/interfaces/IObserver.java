package com.rscja.deviceapi.interfaces;

public interface IObserver {
}
